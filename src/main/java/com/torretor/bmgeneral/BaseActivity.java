/*
 * Gives extending activities a shared event lifecycle. onResume registers listeners through
 * addEvents, and onPause and onDestroy drop every listener registered in EventCenter with this
 * activity as source. Subclasses that override addEvents must call super to keep error events
 * flowing to handleError.
 */
package com.torretor.bmgeneral;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torretor.bmcore.manager.error.ErrorEvent;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;

/**
 * Base Activity.
 */

public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenter.removeSource(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shouldRemoveEventOnPause()) {
            EventCenter.removeSource(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        addEvents();
    }

    /**
     * Logs each error event and then forwards it to handleError, so subclasses never register for
     * errors themselves.
     */
    private ErrorEvent errorEvent = new ErrorEvent() {
        @Override
        public void onError(int errorCode, String errorMessage) {
            LogUtils.w(TAG, "code = " + errorCode + "; msg= " + errorMessage);
            BaseActivity.this.handleError(errorCode, errorMessage);
        }
    };

    protected void addEvents() {
        EventCenter.addListenerWithSource(this, errorEvent);
    }

    protected void handleError(int errorCode, String errorMessage) {

    }

    /**
     * Returning false keeps listeners registered while paused; onDestroy still removes them.
     */
    protected boolean shouldRemoveEventOnPause() {
        return true;
    }

    protected Activity getActivity() {
        return this;
    }
}
