package com.torretor.common.util.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * A Toast kept on screen for a given time, longer than Toast.LENGTH_LONG, by showing it again
 * until the time is up.
 */
public class CustomToast {

    /** Re-show interval; shorter than Toast.LENGTH_SHORT so the toast never disappears. */
    private static final int RESHOW_INTERVAL_MS = 1500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CustomToast(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * May be called from any thread; the toast is made and shown on the main looper.
     */
    public void show(final String text, final int durationMs) {
        final long endTime = SystemClock.uptimeMillis() + durationMs;
        handler.post(new Runnable() {
            private Toast toast;

            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                }
                if (SystemClock.uptimeMillis() < endTime) {
                    toast.show();
                    handler.postDelayed(this, RESHOW_INTERVAL_MS);
                } else {
                    toast.cancel();
                }
            }
        });
    }
}
