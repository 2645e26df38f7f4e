/*
 * A non-cancelable modal dialog with a gray background and a text prompt, which starts as
 * "Loading..." and can be changed with setPrompt.
 */
package com.torretor.bmgeneral.chat.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.torretor.bmgeneral.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.progress_dialog);
        setContentView(R.layout.loading_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.darker_gray);
        setPrompt("Loading...");
    }

    public void setPrompt(String prompt) {
        TextView tvmsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
        // Each prompt change also makes the dialog non-cancelable, so the back key cannot close
        // it.
        setCancelable(false);
        tvmsg.setText(prompt);
    }

}
