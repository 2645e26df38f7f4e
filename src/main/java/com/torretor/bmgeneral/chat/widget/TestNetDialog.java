/*
 * Wraps one network-test dialog that is built once in the constructor and reused: show fills in
 * the title and message each time it is displayed, and the OK button, an outside touch or dismiss
 * hides it without discarding it.
 */
package com.torretor.bmgeneral.chat.widget;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torretor.bmgeneral.R;

public class TestNetDialog {

    private FragmentActivity activity;
    /**
     * Created once by initDialog; show and dismiss both act on this same instance.
     */
    private Dialog dialog;
    private TextView tvTitle;
    private TextView tvMsg;


    public TestNetDialog(FragmentActivity activity) {
        this.activity = activity;
        initDialog();
    }

    public void show(String title, String msg) {
        // The views already exist, so setting the text right after show still takes effect in the
        // same showing.
        dialog.show();
        tvTitle.setText(title);
        tvMsg.setText(msg);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void initDialog() {
        dialog = new Dialog(activity, R.style.MyDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        //获取dialog布局
        View view = inflater.inflate(R.layout.dialog_test_net, null);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // A factor of 1.0 makes the dialog as wide as the display, e.g. 720 px on a 720 px screen.
        lp.width = (int) (display.getWidth()*1.0);
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        dialog.setCanceledOnTouchOutside(true);

        tvTitle = ((TextView)view.findViewById(R.id.tools_test_net_title));
        tvMsg = ((TextView)view.findViewById(R.id.test_net_dialog_msg));
        // The message is formatted with 0 as a placeholder until the first show call replaces it.
        tvMsg.setText(activity.getString(R.string.tools_test_net_format, 0));
        ((Button)view.findViewById(R.id.test_net_dialog_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
