package com.torretor.common.event;

import android.os.Handler;
import android.os.Looper;

import com.torretor.bmcore.manager.IRemoteMessage;
import com.torretor.common.util.log.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Event bus. Listeners are registered under a source object and removed by it. An event is a
 * listener interface plus an {@link EventID} value: every registered listener implementing the
 * interface has the method carrying that id called with the event's arguments.
 * <p>
 * {@link IRemoteMessage} events are delivered on the calling (socket) thread; all other events
 * are delivered on the main looper, posted there when raised from another thread.
 */
public final class EventCenter {

    private static final String TAG = "EventCenter";

    private static final List<Entry> sEntries = new ArrayList<Entry>();

    /** Listener interface → (event id → method), filled on first use of each interface. */
    private static final Map<Class<?>, Map<Integer, Method>> sMethods = new HashMap<Class<?>, Map<Integer, Method>>();

    private static final class Entry {
        final Object source;
        final IEventListener listener;

        Entry(Object source, IEventListener listener) {
            this.source = source;
            this.listener = listener;
        }
    }

    private EventCenter() {
    }

    /**
     * Registers a listener under a source. Adding the same (source, listener) pair again is
     * ignored, so addEvents may run on every resume.
     */
    public static void addListenerWithSource(Object source, IEventListener listener) {
        synchronized (sEntries) {
            if (indexOf(source, listener) >= 0) {
                return;
            }
            sEntries.add(new Entry(source, listener));
        }
    }

    /**
     * Drops every listener registered under the source. Safe to call from inside a listener.
     */
    public static void removeSource(Object source) {
        synchronized (sEntries) {
            Iterator<Entry> it = sEntries.iterator();
            while (it.hasNext()) {
                if (it.next().source == source) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Calls, on each registered listener that is an instance of type, the method of type whose
     * EventID equals eventId, passing args positionally.
     */
    public static void notifyEvent(final Class<? extends IEventListener> type, final int eventId, final Object... args) {
        if (IRemoteMessage.class.isAssignableFrom(type) || Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(type, eventId, args);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatch(type, eventId, args);
                }
            });
        }
    }

    private static void dispatch(Class<? extends IEventListener> type, int eventId, Object[] args) {
        Method method = findMethod(type, eventId);
        if (method == null) {
            LogUtils.w(TAG, "No method with EventID " + eventId + " in " + type.getName());
            return;
        }

        // A snapshot, so listeners may add or remove registrations while being called.
        Entry[] snapshot;
        synchronized (sEntries) {
            snapshot = sEntries.toArray(new Entry[sEntries.size()]);
        }
        for (Entry entry : snapshot) {
            if (!type.isInstance(entry.listener)) {
                continue;
            }
            // Skip a listener that an earlier call in this dispatch removed.
            synchronized (sEntries) {
                if (indexOf(entry.source, entry.listener) < 0) {
                    continue;
                }
            }
            try {
                method.invoke(entry.listener, args);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                LogUtils.e(TAG, "Listener %s failed on event %d: %s",
                        entry.listener.getClass().getName(), eventId, cause);
            }
        }
    }

    private static int indexOf(Object source, IEventListener listener) {
        for (int i = 0; i < sEntries.size(); i++) {
            Entry entry = sEntries.get(i);
            if (entry.source == source && entry.listener == listener) {
                return i;
            }
        }
        return -1;
    }

    private static Method findMethod(Class<?> type, int eventId) {
        synchronized (sMethods) {
            Map<Integer, Method> methods = sMethods.get(type);
            if (methods == null) {
                methods = new HashMap<Integer, Method>();
                for (Method method : type.getMethods()) {
                    EventID id = method.getAnnotation(EventID.class);
                    if (id != null) {
                        method.setAccessible(true);
                        methods.put(id.id(), method);
                    }
                }
                sMethods.put(type, methods);
            }
            return methods.get(eventId);
        }
    }
}
