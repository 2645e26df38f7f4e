/*
 * Presents a centred list of the room administration actions the current user is privileged to
 * perform, and turns a tap into the matching operator request. The constructor builds the dialog
 * with an empty adapter. initAdminOperations fills it from the user's privilege bits and the
 * room's present flags, so it should run before show. Tapping an item goes through operation(),
 * which sends a request through IOperatorManger, opens a second input dialog for a lock password
 * or topic, or swaps in a web page fragment for offline bans, and then dismisses the list.
 */
package com.torretor.bmgeneral.chat.widget;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.operator.IOperatorManger;
import com.torretor.bmcore.manager.room.ChatRoomManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.WebFragment;
import com.torretor.bmgeneral.chat.adapter.OperationItem;
import com.torretor.bmgeneral.chat.adapter.OperationsListAdapter;
import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdminDialog {
    private static final String TAG = "AdminDialog";
    /**
     * Operation ids are stored in each OperationItem and matched by the switch in operation().
     * They must stay distinct from each other and from CANCEL_ID, or a tap would run the wrong
     * action.
     */
    private static final int OPEID_LOCK_ROOM = 1;
    private static final int OPEID_INTECEPT_TEXT = 2;
    private static final int OPEID_CHANGE_TOPIC = 3;
    private static final int OPEID_OFFLINEBAN = 4;
    private static final int OPEID_PUBTEXT = 5;
    private static final int OPEID_PRITEXT = 6;
    private static final int OPEID_PUBVIDEO = 7;
    private static final int OPEID_AUTOMIC = 8;
    private static final int OPEID_VIDEOMEETING = 9;
    private static final int OPEID_CATECAST = 10;

    /**
     * Has no case in operation(), so choosing Cancel falls to default and only dismisses the list.
     */
    private static final int CANCEL_ID = 1000;
    /**
     * Both secondary dialogs are created anew each time they open. These fields exist so the
     * button listeners can dismiss the instance that is currently showing.
     */
    private Dialog setLockRoomDialog;
    private Dialog setRoomTopicDialog;
    /**
     * Created once in initDialog and refilled by each initAdminOperations call. The click listener
     * reads items back from it by position.
     */
    private OperationsListAdapter adapter;
    private FragmentActivity activity;
    private Dialog dialog;

    /**
     * Builds the dialog at once, reading the display size and inflating views, so the activity
     * must already have a window. The list stays empty until initAdminOperations is called.
     */
    public AdminDialog(FragmentActivity activity) {
        this.activity = activity;
        initDialog();
    }

    /**
     * Shows the list from the most recent initAdminOperations call, whose labels reflect room
     * state at that time.
     */
    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Reads the current user and room once, then adds items only for the privileges the user
     * holds: one item for each single-action privilege, or five for the room property privilege. A
     * toggle's label depends on the room flag at call time, so a locked room yields Unlock Room.
     * Cancel is appended unconditionally, so a user with no privileges gets a list containing only
     * Cancel.
     */
    private List<OperationItem> createOperationItemList() {
        List<OperationItem> operations = new ArrayList<OperationItem>();
        TranslationManager tMrg = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        User me = ManagerProxy.getManager(IUserManager.class).getMe();
        ChatRoom room = ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
        if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_LOCKROOM_BIT)) {
            if (!room.isLocked()) {
                operations.add(new OperationItem(OPEID_LOCK_ROOM, tMrg.translate("Lock Room")));
            } else {
                operations.add(new OperationItem(OPEID_LOCK_ROOM, tMrg.translate("Unlock Room")));
            }
        }

        if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_INTERCEPT_BIT)) {
            if (!room.isIntercepted()) {
                operations.add(new OperationItem(OPEID_INTECEPT_TEXT, tMrg.translate("Start Intercept Text")));
            } else {
                operations.add(new OperationItem(OPEID_INTECEPT_TEXT, tMrg.translate("Stop Intercept Text")));
            }
        }

        if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CHANGEROOMTOPIC_BIT)) {
            operations.add(new OperationItem(OPEID_CHANGE_TOPIC, tMrg.translate("Set Room Topic")));
        }

        if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_OFFLINEBAN_BIT)) {
            operations.add(new OperationItem(OPEID_OFFLINEBAN, tMrg.translate("Offline Ban")));
        }

        if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CHANGETROOMPROP_BIT)) {
            // A true noPublicText means public text is off, so Enable is offered. operation()
            // later passes this same flag to requestPubText, so true there asks to enable.
            if (room.noPublicText()) {
                operations.add(new OperationItem(OPEID_PUBTEXT, tMrg.translate("Enable Public Text")));
            } else {
                operations.add(new OperationItem(OPEID_PUBTEXT, tMrg.translate("Disable Public Text")));
            }

            if (room.noPrivateText()) {
                operations.add(new OperationItem(OPEID_PRITEXT, tMrg.translate("Enable Private Text")));
            } else {
                operations.add(new OperationItem(OPEID_PRITEXT, tMrg.translate("Disable Private Text")));
            }

            if (room.noPublicVideo()) {
                operations.add(new OperationItem(OPEID_PUBVIDEO, tMrg.translate("Enable Public Video")));
            } else {
                operations.add(new OperationItem(OPEID_PUBVIDEO, tMrg.translate("Disable Public Video")));
            }

            // These flags are positive, unlike the no-prefixed ones above, so the label test is
            // negated: auto mic on yields Disable. operation() passes the negation as well.
            if (!room.isAutoGetMicOn()) {
                operations.add(new OperationItem(OPEID_AUTOMIC, tMrg.translate("Enable Auto GetMic")));
            } else {
                operations
                        .add(new OperationItem(OPEID_AUTOMIC, tMrg.translate("Disable Auto GetMic")));
            }

            if (!room.isVideoMeeting()) {
                operations.add(new OperationItem(OPEID_VIDEOMEETING, tMrg.translate("Start Video Meeting")));
            } else {
                operations.add(new OperationItem(OPEID_VIDEOMEETING, tMrg.translate("Stop Video Meeting")));
            }
        }
        if (ManagerProxy.getManager(IChatRoomManager.class).hasPrivilege(me, ChatRoomManager.PRIVILEGE_CASTCATE_BIT)) {
            if (!room.isCateCasting()) {
                operations.add(new OperationItem(OPEID_CATECAST, tMrg.translate("Start Cate Cast")));
            } else {
                operations.add(new OperationItem(OPEID_CATECAST, tMrg.translate("Stop Cate Cast")));
            }
        }

        operations.add(new OperationItem(CANCEL_ID, tMrg.translate("Cancel")));

        return operations;
    }

    /**
     * Collections.sort uses OperationItem's own ordering, so the on-screen order comes from its
     * compareTo, not from insertion order. Calling this again rebuilds the list from the current
     * privileges and room state.
     */
    public void initAdminOperations() {
        List<OperationItem> operationItems = createOperationItemList();
        Collections.sort(operationItems);
        adapter.initData(operationItems);
    }

    private void initDialog() {
        dialog = new Dialog(activity, R.style.MyDialogTheme);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_operator_list, null);
        ListView operatorList = (ListView) view.findViewById(R.id.list_operator);
        adapter = new OperationsListAdapter(activity);
        operatorList.setAdapter(adapter);

        operatorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The null check skips any position the adapter cannot resolve to an item.
                // Otherwise operation() runs and then dismisses the list.
                OperationItem item = adapter.getItem(position);
                if (item != null)
                    operation(item);
            }
        });
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        // get display default
        Display d = activity.getWindowManager().getDefaultDisplay();

        // get dialog layout parameter
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Only the width is set, so a display 1080 pixels wide gives 864. The height attribute is
        // left as it was.
        p.width = (int) (d.getWidth() * 0.8); // width:80% of screen

        dialogWindow.setAttributes(p);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * Re-reads the room at tap time, so each toggle request follows the room's current flag rather
     * than the label built earlier. Every path ends by dismissing this list, even after opening a
     * second dialog or a fragment.
     */
    private void operation(OperationItem item) {
        TranslationManager tMrg = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        User me = ManagerProxy.getManager(IUserManager.class).getMe();
        ChatRoom room = ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
        switch (item.id) {
            // Locking needs a password, so it opens an input dialog. Unlocking sends an empty
            // string directly.
            case OPEID_LOCK_ROOM:
                if (!room.isLocked()) {
                    showLockRoomDialog();
                } else {
                    ManagerProxy.getManager(IOperatorManger.class).setRoomLock("");
                }
                break;
            case OPEID_INTECEPT_TEXT:
                // Sends the opposite of the current intercept state; an intercepted room sends
                // false.
                ManagerProxy.getManager(IOperatorManger.class).requestInterceptPriText(!room.isIntercepted());
                break;
            case OPEID_CHANGE_TOPIC:
                showSetTopicDialog();
                break;
            case OPEID_OFFLINEBAN:
                setOfflineBanFragment();
                break;
            case OPEID_PUBTEXT:
                ManagerProxy.getManager(IOperatorManger.class).requestPubText(room.noPublicText());
                break;
            case OPEID_PRITEXT:
                ManagerProxy.getManager(IOperatorManger.class).requestPriText(room.noPrivateText());
                break;
            case OPEID_PUBVIDEO:
                ManagerProxy.getManager(IOperatorManger.class).requestPubVideo(room.noPublicVideo());
                break;
            case OPEID_AUTOMIC:
                ManagerProxy.getManager(IOperatorManger.class).requestAutoGetMic(!room.isAutoGetMicOn());
                break;
            case OPEID_VIDEOMEETING:
                ManagerProxy.getManager(IOperatorManger.class).requestVideoMeeting(!room.isVideoMeeting());
                break;
            case OPEID_CATECAST:
                ManagerProxy.getManager(IOperatorManger.class).requestCateCast(!room.isCateCasting());
                break;
            // Cancel and any unknown id land here and do nothing before the dismiss below.
            default:
        }
        // The secondary dialogs are separate Dialog instances, so dismissing the list here does
        // not close them.
        dialog.dismiss();
    }

    /**
     * Reuses the nick input layout with a new title and prompt, and builds a fresh Dialog each
     * time it is called.
     */
    private void showLockRoomDialog() {
        TranslationManager tMrg = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        setLockRoomDialog = new Dialog(activity, R.style.MyDialogTheme);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_set_nick, null);
        setLockRoomDialog.setContentView(view);

        Window dialogWindow = setLockRoomDialog.getWindow();
        // get display defualt
        Display d = activity.getWindowManager().getDefaultDisplay();

        // get dialog layout parameter
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.8); // width:80% of screen

        dialogWindow.setAttributes(p);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        setLockRoomDialog.setCanceledOnTouchOutside(true);
        /**widgets' initialization**/
        TextView tvTitle = (TextView) view.findViewById(R.id.op_dialog_title);
        tvTitle.setText(tMrg.translate("Lock room"));
        TextView tvInput = (TextView) view.findViewById(R.id.op_text);
        tvInput.setText(tMrg.translate("Password:"));
        final EditText editPassword = (EditText) view.findViewById(R.id.op_edit_input);
        Button btnCancel = (Button) view.findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setLockRoomDialog.dismiss();
            }
        });

        Button btnComplete = (Button) view.findViewById(R.id.btn_enter);
        btnComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both branches pass the typed text through, so an empty entry sends the same
                // empty-string call that operation() uses to unlock.
                if (!editPassword.getText().toString().equals("")) {
                    ManagerProxy.getManager(IOperatorManger.class).setRoomLock(editPassword.getText().toString());
                } else {
                    ManagerProxy.getManager(IOperatorManger.class).setRoomLock("");
                }

                setLockRoomDialog.dismiss();
            }

        });

        setLockRoomDialog.show();
    }

    /**
     * Uses the same layout and window setup as the lock dialog. The topic text is sent with no
     * emptiness check, so an empty field submits an empty topic.
     */
    private void showSetTopicDialog() {

        TranslationManager tMrg = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        setRoomTopicDialog = new Dialog(activity, R.style.MyDialogTheme);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_set_nick, null);
        setRoomTopicDialog.setContentView(view);

        Window dialogWindow = setRoomTopicDialog.getWindow();
        // get display defualt
        Display d = activity.getWindowManager().getDefaultDisplay();

        // get dialog layout parameter
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.8); // width:80% of screen

        dialogWindow.setAttributes(p);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        setRoomTopicDialog.setCanceledOnTouchOutside(true);
        /**widgets' initialization**/
        TextView tvTitle = (TextView) view.findViewById(R.id.op_dialog_title);
        tvTitle.setText(tMrg.translate("Change Topic"));
        TextView tvInput = (TextView) view.findViewById(R.id.op_text);
        tvInput.setText(tMrg.translate("Topic:"));
        final EditText editNewTopic = (EditText) view.findViewById(R.id.op_edit_input);
        Button btnCancel = (Button) view.findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRoomTopicDialog.dismiss();
            }
        });

        Button btnComplete = (Button) view.findViewById(R.id.btn_enter);
        btnComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String newTopic = editNewTopic.getText().toString();
                ManagerProxy.getManager(IOperatorManger.class).requestChangeRoomTopic(newTopic);
                setRoomTopicDialog.dismiss();
            }

        });

        setRoomTopicDialog.show();
    }

    /**
     * Builds the offline-ban page address from the main site URL and opens it in a WebFragment. A
     * ugId of 0 selects the offlineban page with the temporary id. Any other value selects the
     * opofflineban page with the ugId and the login's Base64 password. For example, a ugId of 5
     * yields a query of ugid=5, then pass, then Page=1.
     */
    private void setOfflineBanFragment() {
        String surl = "";
        if (ManagerProxy.getManager(IUserManager.class).getMe().getUgId() == 0) {
            surl = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMainSiteUrl().toString() + "/offlineban.asp";
            surl += "?tempopid=" + ManagerProxy.getManager(IUserManager.class).getMe().getTmpUgId();
        } else {
            surl = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMainSiteUrl().toString() + "/opofflineban.asp";
            surl += "?ugid=" + ManagerProxy.getManager(IUserManager.class).getMe().getUgId();
            surl += "&pass=" + ManagerProxy.getManager(ILoginManager.class).getLoginInfo().getBase64Password();
        }
        // Appended with an ampersand because both branches already started the query with a
        // question mark.
        surl += "&Page=1";

        // mask the password before logging
        LogUtils.i(TAG, "Offline Ban URL: " + surl.replaceAll("&pass=[^&]*", "&pass=***"));

        // commit() schedules the replace rather than running it at once. The replace removes
        // whatever fragment currently occupies realtabcontent.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        WebFragment fragment = WebFragment.newInstance(surl, WebFragment.FRAMENT_ID_TOOLS);
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

}
