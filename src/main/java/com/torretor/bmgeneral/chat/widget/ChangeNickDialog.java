/*
 * Shows a centred input dialog prefilled with a user's nick and, on confirm, sends an operator
 * request to set that user's nick by id. newInstance must be the entry point. It sets the activity
 * before initDialog, which needs it for inflation and display size, then records the id and fills
 * the field.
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

public class ChangeNickDialog {


    private Dialog dialog;
    private EditText editNewNick;
    private FragmentActivity activity;
    /**
     * The target of the nick request. It is copied from the User as an int, so later changes to
     * that object do not change who is renamed.
     */
    private int userId;

    /**
     * Order matters here: activity must be set before initDialog runs, and setText must follow
     * initDialog because that is where editNewNick is created.
     */
    public static ChangeNickDialog newInstance(FragmentActivity activity, User user) {
        ChangeNickDialog changeNickDialog = new ChangeNickDialog();
        changeNickDialog.activity = activity;
        changeNickDialog.initDialog();
        changeNickDialog.setUser(user);
        changeNickDialog.editNewNick.setText(user.getNick());
        return changeNickDialog;
    }

    /**
     * Changes only the target id; the input field keeps whatever nick was prefilled.
     */
    public void setUser(User user) {
        userId = user.getUserId();
    }

    private void initDialog() {
        dialog = new Dialog(activity, R.style.MyDialogTheme);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_set_nick, null);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        // get display defualt
        Display d = activity.getWindowManager().getDefaultDisplay();

        // get dialog layout parameter
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The width is 80 percent of the display, so 720 pixels gives 576.
        p.width = (int) (d.getWidth() * 0.8); // width:80% of screen

        dialogWindow.setAttributes(p);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        dialog.setCanceledOnTouchOutside(true);
        /**widgets' initialization**/

        editNewNick = (EditText) view.findViewById(R.id.op_edit_input);

        Button btnCancel = (Button) view.findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnComplete = (Button) view.findViewById(R.id.btn_enter);
        btnComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty field sends nothing and leaves the dialog open. The text is not
                // trimmed, so spaces alone count as input.
                if (!editNewNick.getText().toString().equals("")) {
                    ManagerProxy.getManager(IOperatorManger.class).sendOPSetNick(userId, editNewNick.getText().toString());
                    dialog.dismiss();
                }

            }

        });

    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
