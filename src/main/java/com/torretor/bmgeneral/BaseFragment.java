/*
 * Ties a fragment's EventCenter listeners to its lifecycle. addEvents registers them on each
 * resume, and onDestroy, plus onPause unless shouldRemoveEventOnPause returns false, removes every
 * listener added with this fragment as source.
 */
package com.torretor.bmgeneral;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torretor.common.event.EventCenter;

/**
 * Base Fragment.
 */

public class BaseFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventCenter.removeSource(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shouldRemoveEventOnPause()) {
            EventCenter.removeSource(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        addEvents();
    }

    /**
     * Empty by default; subclasses register their listeners here.
     */
    protected void addEvents() {

    }

    protected boolean shouldRemoveEventOnPause() {
        return true;
    }
}
