package com.torretor.bmcore.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torretor.bmcore.manager.badword.BadWordManager;
import com.torretor.bmcore.manager.badword.IBadWordManager;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.chat.MessageManager;
import com.torretor.bmcore.manager.config.ConfigManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.gif.GifManager;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.login.LoginManager;
import com.torretor.bmcore.manager.operator.IOperatorManger;
import com.torretor.bmcore.manager.operator.OperatorManager;
import com.torretor.bmcore.manager.picture.IPictureManager;
import com.torretor.bmcore.manager.picture.PictureManager;
import com.torretor.bmcore.manager.res.IResourceManager;
import com.torretor.bmcore.manager.res.ResourceManager;
import com.torretor.bmcore.manager.room.ChatRoomManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.tools.IToolsManager;
import com.torretor.bmcore.manager.tools.ToolsManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.user.UserManager;
import com.torretor.bmcore.manager.video.IVideoManager;
import com.torretor.bmcore.manager.video.VideoManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.manager.voice.VoiceManager;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * ManagerProxy is a global manager to handle all mangers.
 * <p>It not only add manager for manager proxy at fist, but also can handle all managers when they add to proxy.</p>
 * <p>Note that init and un-init of each manager should be handled in one thread, which  is main thread in this case, so that no thread race condition exists
 */
public class ManagerProxy {

    private static final String TAG = "ManagerProxy";

    private  static  Context context;

    /**
     * Keyed by the manager's interface, so each interface holds at most one manager.
     */
    private static Map<Class<? extends IManager>, BaseManager> managerMap = new HashMap<Class<? extends IManager>, BaseManager>();

    /**
     * Handler on the main looper; posting here moves init and uninit onto the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reload all the managers.
     */
    public static void reloadAllManagers() {
        LogUtils.d(TAG, "Reload all mangers.");
        // Posted so that uninit, clear and reload run in one main-thread pass, after any
        // addManager runnables already queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // un-init all managers
                for (Map.Entry<Class<? extends IManager>, BaseManager> mEntry : managerMap.entrySet()) {
                    // Each manager drops its event registrations before the map is cleared.
                    mEntry.getValue().uninit();
                }
                // clear to release all resources.
                managerMap.clear();

                // init afterwards, these two are executed sequentially.
                loadAllManagers(context);
            }
        });

    }

    /**
     * Add all manager to manager proxy here.
     */
    public static void loadAllManagers(Context context) {
        // Save the context object.
        ManagerProxy.context=context;
        // load resource manager at first.
        addManager(IResourceManager.class, new ResourceManager(context));

        // On the main thread each addManager inits at once, so managers init in the order listed;
        // off it, the posts run in the same order.
        addManager(IConfigManager.class, new ConfigManager(context));
        
        addManager(ILoginManager.class, new LoginManager(context));

        addManager(IChatRoomManager.class, new ChatRoomManager());

        addManager(IMessageManager.class, new MessageManager());

        addManager(IUserManager.class, new UserManager());

        addManager(IGifManager.class, new GifManager());

        addManager(ITranslationManager.class, new TranslationManager());

        addManager(IBadWordManager.class, new BadWordManager());

        addManager(IVoiceManager.class, new VoiceManager());

        addManager(IOperatorManger.class, new OperatorManager());

        addManager(IPictureManager.class, new PictureManager(context));

        addManager(IToolsManager.class, new ToolsManager());
        
        addManager(IVideoManager.class, new VideoManager());
    }

    /**
     * Add manager to proxy, ManagerProxy will take care the init and uninit work.
     *
     * @param clazz class of the manager
     * @param manager the manager, no check for the real class of it, make sure binding the right manager for the class.
     * @return true: success, false: failure.
     */
    public static boolean addManager(Class<? extends IManager> clazz, BaseManager manager) {

        // A null class or manager is rejected and the map is left untouched.
        if (null == clazz || null == manager) {
            return false;
        }

        // A manager that a second load replaces stops listening, so no event is handled twice.
        if (managerMap.containsKey(clazz)) {
            EventCenter.removeSource(managerMap.get(clazz));
        }

        // check thread, make sure that init only performed in one thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The entry is stored before init runs.
            managerMap.put(clazz, manager);
            manager.init();
        } else {
            // post to ui thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Off the main thread the caller already got true before this runs, so a
                    // getManager call straight after may still return null.
                    managerMap.put(clazz, manager);
                    manager.init();
                }
            });
        }

        return true;
    }

    /**
     * Get manager with given class.
     * @param clazz given class of a specific manager.
     * @param <T> type of a specific manager.
     * @return a specific manager.
     */
    public static <T extends IManager> T getManager(Class<T> clazz) {

        // Null when no manager is stored for the class.
        BaseManager manager = managerMap.get(clazz);

        try {
            return (T) manager;

        } catch (ClassCastException e) {
            return null;
        }

    }

}
