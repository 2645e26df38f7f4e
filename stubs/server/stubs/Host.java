/*
 * Drives the app under Robolectric the way a phone's system would. launch and start turn intents
 * into ActivityControllers kept in started. step is run in a loop by runUntil, with a 20 ms pause
 * between turns; each turn advances the main looper, opens newly started activities, destroys
 * finishing ones, answers permission requests and resumes the newest live activity. With report
 * on, each turn also prints new toasts, dialogs and screens, and saves a PNG of each changed
 * screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a phone does it, under Robolectric: starts activities from the intents the app
 * sends, lets the main looper run in real time, answers the runtime-permission prompt as a user who
 * allows, serves the device's media store (MediaStoreStandIn), and reports each screen it reaches
 * (printed, and as a PNG under target/screens).
 */
public class Host {

    private final boolean report;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private String lastScreen = "";
    private CharSequence lastToast;
    private Dialog lastDialog;
    private int shots;

    public Host(boolean report) {
        this.report = report;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Starts the app the way the launcher does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names (or that the manifest resolves for it). */
    public Activity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager());
        // Unlike a device, which would open the app that handles such an intent, an intent that
        // resolves outside the app's package (or to nothing) is only recorded and printed, and no
        // activity of the app is paused for it.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            say("outside intent: " + intent);
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The resumed, not finishing activity started last. */
    public Activity current() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        return type.isInstance(activity) ? (T) activity : null;
    }

    /** Intents the app sent to other apps (browser, mail, market, pickers). */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /** Runs the host for up to millis of real time, or until done holds. Returns whether it held. */
    public boolean runUntil(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void runFor(long millis) {
        runUntil(millis, null);
    }

    /** One turn: the main looper catches up, started activities open, finished ones close. */
    public void step() {
        // The app's clock moves 20 ms per turn, while each turn also takes its own run time plus a
        // 20 ms real sleep, so app time falls behind wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                continue; // the permission prompt: answerPermissions below answers it
            }
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            answerPermissions(activity);
        }
        Activity activity = current();
        if (activity != null && !activity.isResumed()) {
            started.stream().filter(c -> c.get() == activity).findFirst().ifPresent(c -> c.resume().visible());
        }
        if (report) {
            reportScreen(activity);
        }
    }

    private void answerPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || activity.isDestroyed() || !answered.add(request)) {
            return;
        }
        // Where a device shows the system prompt and the user may deny, this grants every
        // requested permission at once and reports them all as PERMISSION_GRANTED; the answered
        // set makes sure each request object is answered at most once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        say("permission prompt answered: allow " + String.join(", ", request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void reportScreen(Activity activity) {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            say("toast: " + toast);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            say("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        if (activity == null) {
            return;
        }
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    screen.append(" / ").append(fragment.getClass().getSimpleName());
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        String line = screen + ": " + texts(root);
        if (!line.equals(lastScreen)) {
            lastScreen = line;
            say("screen " + line);
            save(root, activity.getClass().getSimpleName());
        }
    }

    /** The texts of the visible text views below a view, joined by " | ". */
    public static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private void save(View root, String name) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            say("saved " + file);
        } catch (Exception | LinkageError e) {
            say("no picture of " + name + ": " + e);
        }
    }

    private void say(String text) {
        if (report) {
            System.out.println("[host] " + text);
        }
    }
}
