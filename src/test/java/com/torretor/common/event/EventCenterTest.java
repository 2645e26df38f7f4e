/*
 * Checks EventCenter's static listener registry. Listeners register under a source object, events
 * go out by interface class plus a numeric method id, and removeSource drops everything under one
 * source. Because the registry is static, tearDown removes both sources after every test.
 * Listeners append to the shared calls list, whose order records the delivery order. The last test
 * notifies from a background thread and shows which deliveries wait for the main looper.
 */
package com.torretor.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torretor.bmcore.manager.IRemoteMessage;
import com.torretor.bmcore.manager.config.IDefaultConfigEvent;
import com.torretor.bmcore.manager.room.ILogoutEvent;
import com.torretor.bmcore.model.im.IMessageEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.protocol.message.in.BMInMsg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * EventCenter: binding by EventID, source registration, removal during dispatch and the main
 * looper hop.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    /**
     * Plain objects that serve only as registration keys for addListenerWithSource and
     * removeSource.
     */
    private final Object sourceA = new Object();
    private final Object sourceB = new Object();
    private final List<String> calls = new ArrayList<String>();

    /**
     * Without this, listeners would survive into later tests and add entries to their calls lists.
     */
    @After
    public void tearDown() {
        EventCenter.removeSource(sourceA);
        EventCenter.removeSource(sourceB);
    }

    private IDefaultConfigEvent configListener(final String name) {
        return new IDefaultConfigEvent() {
            @Override
            public void onLoadDefaultConfigRequest() {
                calls.add(name + ":request");
            }

            @Override
            public void onLoadDefaultConfigSuccess() {
                calls.add(name + ":success");
            }

            @Override
            public void onLoadDefaultConfigFailed(int errCode, String errMsg) {
                calls.add(name + ":failed:" + errCode + ":" + errMsg);
            }
        };
    }

    /**
     * Only the two message callbacks record their thread; onReadHistory only logs its name.
     */
    private IMessageEvent messageListener(final List<Thread> threads) {
        return new IMessageEvent() {
            @Override
            public void onReceiveNewPubMessage(Message message) {
                calls.add("pub");
                threads.add(Thread.currentThread());
            }

            @Override
            public void onReceivePriMessage(Message message) {
                calls.add("pri");
                threads.add(Thread.currentThread());
            }

            @Override
            public void onReadHistory(List<Message> messages) {
                calls.add("history");
            }
        };
    }

    @Test
    public void callsTheMethodWithTheEventIdAndPassesArgsOnlyToThatType() {
        // One source holds three listeners of different interfaces, so each notify must reach only
        // the listener of the matching type.
        EventCenter.addListenerWithSource(sourceA, configListener("a"));
        EventCenter.addListenerWithSource(sourceA, new ILogoutEvent() {
            @Override
            public void onLogout(String obj) {
                calls.add("logout:" + obj);
            }
        });
        EventCenter.addListenerWithSource(sourceA, messageListener(new ArrayList<Thread>()));

        // The two trailing arguments become errCode and errMsg, which trace to
        // "a:failed:10001:bad".
        EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_FAILED, 10001, "bad");
        EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_SUCCESS);
        // 8211 is the second method of IMessageEvent; the id, not the position or name, decides.
        EventCenter.notifyEvent(IMessageEvent.class, 8211, (Object) null);
        // 4105 reaches onLogout, and "bye" arrives as obj.
        EventCenter.notifyEvent(ILogoutEvent.class, 4105, "bye");

        assertEquals("[a:failed:10001:bad, a:success, pri, logout:bye]", calls.toString());
    }

    @Test
    public void duplicateAddsAreIgnoredAndRemoveSourceDropsOnlyThatSource() {
        IDefaultConfigEvent a = configListener("a");
        EventCenter.addListenerWithSource(sourceA, a);
        // The same instance added twice gives only one "a:request" below.
        EventCenter.addListenerWithSource(sourceA, a);
        // A different instance of the same type counts as a separate listener.
        EventCenter.addListenerWithSource(sourceA, configListener("a2"));
        EventCenter.addListenerWithSource(sourceB, configListener("b"));

        EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_REQUEST);
        // Delivery here follows the add order, across both sources.
        assertEquals("[a:request, a2:request, b:request]", calls.toString());

        calls.clear();
        EventCenter.removeSource(sourceA);
        EventCenter.notifyEvent(IDefaultConfigEvent.class, IDefaultConfigEvent.ON_LOAD_DEFAULTCONFIG_REQUEST);
        assertEquals("[b:request]", calls.toString());
    }

    @Test
    public void aListenerMayRemoveItsSourceOrThrowWithoutStoppingDelivery() {
        EventCenter.addListenerWithSource(sourceA, new ILogoutEvent() {
            @Override
            public void onLogout(String obj) {
                calls.add("a");
                // Removal during dispatch also drops the not-yet-called second listener of this
                // source.
                EventCenter.removeSource(sourceA);
            }
        });
        EventCenter.addListenerWithSource(sourceA, new ILogoutEvent() {
            @Override
            public void onLogout(String obj) {
                // Removed by the listener above before its turn, so never called.
                calls.add("a2");
            }
        });
        EventCenter.addListenerWithSource(sourceB, new ILogoutEvent() {
            @Override
            public void onLogout(String obj) {
                calls.add("b-throws");
                // The exception does not escape notifyEvent, and the next listener still runs, as
                // the assert below shows.
                throw new IllegalStateException("listener failure");
            }
        });
        EventCenter.addListenerWithSource(sourceB, new ILogoutEvent() {
            @Override
            public void onLogout(String obj) {
                calls.add("b");
            }
        });

        EventCenter.notifyEvent(ILogoutEvent.class, 4105, "x");
        assertEquals("[a, b-throws, b]", calls.toString());

        calls.clear();
        EventCenter.notifyEvent(ILogoutEvent.class, 4105, "x");
        // sourceA removed itself in the first round, so only sourceB's two listeners remain.
        assertEquals("[b-throws, b]", calls.toString());
    }

    @Test
    public void backgroundEventsHopToTheMainLooperExceptRemoteMessages() throws Exception {
        final List<Thread> uiThreads = new ArrayList<Thread>();
        final List<Thread> remoteThreads = new ArrayList<Thread>();
        EventCenter.addListenerWithSource(sourceA, messageListener(uiThreads));
        EventCenter.addListenerWithSource(sourceA, new IRemoteMessage() {
            @Override
            public void onResp(BMInMsg resp) {
                remoteThreads.add(Thread.currentThread());
            }
        });

        // Stands in for a non-main thread; both notifications are sent from it.
        Thread socketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Id 80 reaches onReceiveNewPubMessage, as the final "[pub]" shows.
                EventCenter.notifyEvent(IMessageEvent.class, 80, (Object) null);
                EventCenter.notifyEvent(IRemoteMessage.class, 256, (Object) null);
            }
        });
        socketThread.start();
        // Joining ensures both notifyEvent calls have returned before the asserts run.
        socketThread.join();

        // The remote message ran on the socket thread; the UI event waits for the main looper.
        assertEquals(1, remoteThreads.size());
        assertSame(socketThread, remoteThreads.get(0));
        assertTrue(uiThreads.isEmpty());

        // Runs the delivery that notifyEvent posted to the main looper; uiThreads stays empty
        // until then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, uiThreads.size());
        assertSame(Looper.getMainLooper().getThread(), uiThreads.get(0));
        assertEquals("[pub]", calls.toString());
    }
}
