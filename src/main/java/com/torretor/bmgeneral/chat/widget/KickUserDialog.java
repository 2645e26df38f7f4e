/*
 * Shows a dialog for kicking a user with a typed reason, created only through newInstance. That
 * factory stores the activity, builds the views and fills in the target user's id and a starting
 * reason. Pressing OK with a non-empty reason sends the kick through the operator manager and
 * closes the dialog. Cancel, or a touch outside, just closes it.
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
import android.widget.EditText;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.operator.IOperatorManger;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;

public class KickUserDialog {

    private FragmentActivity activity;

    private int userId;
    private Dialog dialog;
    private EditText editReason;



    /**
     * The steps are ordered: initDialog needs the activity, and the reason text can be set only
     * after initDialog has created editReason. The kicked user must be non-null, since its id is
     * read at once.
     */
    public static KickUserDialog newInstance(FragmentActivity activity,
                                             User kickedUser, String reason) {

        KickUserDialog kickUserDialog = new KickUserDialog();
        kickUserDialog.activity = activity;
        kickUserDialog.initDialog();
        kickUserDialog.setUser(kickedUser);
        kickUserDialog.editReason.setText(reason);

        return kickUserDialog;
    }

    private void setUser(User u) {
        // Only the id is kept, so later changes to the User object do not affect the request.
        userId = u.getUserId();
    }

    private void initDialog() {
        dialog = new Dialog(activity, R.style.MyDialogTheme);
        final View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_kick_user, null);

        dialog.setContentView(rootView);

        Window dialogWindow = dialog.getWindow();
        Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Only the width is forced to 80% of the screen; the height stays whatever the layout asks
        // for.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        dialog.setCanceledOnTouchOutside(true);

        editReason = (EditText) rootView.findViewById(R.id.edit_kick_reason);

        /*按钮获取*/
        Button btnCancel = (Button) rootView.findViewById(R.id.kick_user_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnOK = (Button) rootView.findViewById(R.id.kick_user_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = editReason.getText().toString();
                // An empty reason does nothing and the dialog stays open; a reason of only spaces
                // is not empty and is sent.
                if (!reason.equals("")) {
                    ManagerProxy.getManager(IOperatorManger.class).sendOPKick(userId, editReason.getText().toString());
                    dialog.dismiss();
                }

            }
        });

    }

    public void show() { dialog.show(); }

    public void dismiss() { dialog.dismiss(); }
}
