package com.torretor.bmgeneral.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torretor.bmgeneral.BaseFragment;

/**
 * Base of the fragments shown in ChattingActivity's R.id.realtabcontent. Subclasses build their
 * view in createView.
 */
public abstract class TabHostStatusFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
