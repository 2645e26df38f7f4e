/*
 * Shows the chat room list and lets the user enter a room. Each resume asks the room manager for
 * the list and shows a loading dialog. Rooms then arrive one by one through IChatRoomListEvent
 * into the single ChatRoomListAdapter, and the list-updated event refreshes the view and hides the
 * dialog. A tap on a room does one of three things: closes this screen if it is the current room,
 * asks for a password if the room is locked, or requests entry. The entry outcome comes back
 * through IChatRoomEvent, which opens the chat screen or shows the error, and a logout event
 * returns the user to the splash screen.
 */
package com.torretor.bmgeneral.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.room.IChatRoomEvent;
import com.torretor.bmcore.manager.room.IChatRoomListEvent;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.room.ILogoutEvent;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.bmgeneral.BaseActivity;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.adapter.ChatRoomListAdapter;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.common.event.EventCenter;

public class ChatRoomActivity extends BaseActivity {

    private final static String TAG = "ChatRoomActivity";

    private LinearLayout llBack;
    private ListView  listView;
    /**
     * One loading dialog serves both list loading and room-entry requests. It is shown on resume
     * and on each entry request. It is dismissed when the list update ends, when entry fails, and
     * in onDestroy.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        initHeader();
        initListView();
        initLoadingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request is sent first and the dialog shown after it. The dialog stays up until
        // onChatRoomListUpdated or onFailEnterRoom dismisses it.
        ManagerProxy.getManager(IChatRoomManager.class).requestRoomList();
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume asks for the whole list again, so the rooms shown now are dropped.
        ((ChatRoomListAdapter) listView.getAdapter()).setRoomList(null);
    }

    @Override
    protected void addEvents() {
        super.addEvents();

        // Each listener is registered with this activity as its source, so all of them can be
        // removed together by source.
        EventCenter.addListenerWithSource(this, new IChatRoomEvent() {
            @Override
            public void onQuitRoom() {

            }

            @Override
            public void onEnterRoom(ChatRoom chatRoom) {
                // Opens the chat screen for the room just entered, then finishes so back
                // navigation does not return to this list. The loading dialog is not dismissed
                // here; onDestroy does that.
                NavigationUtils.toChat(getActivity(), chatRoom);
                ChatRoomActivity.this.finish();
            }

            @Override
            public void onFailEnterRoom(BMInMsgError msg) {
                // msg.P1.content holds an error code that ErrorCode.getErrorDesp turns into text.
                // Hiding the dialog lets the user pick another room.
                Toast.makeText(ChatRoomActivity.this, ErrorCode.getErrorDesp(msg.P1.content), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

        });

        EventCenter.addListenerWithSource(this, new ILogoutEvent() {
            @Override
            public void onLogout(String reason) {
                // A null or empty reason skips the toast, but the user is still sent to the splash
                // screen and this screen closes.
                if(reason != null && reason.length() > 0) {
                    Toast.makeText(ChatRoomActivity.this, reason, Toast.LENGTH_SHORT).show();
                }
               NavigationUtils.toSplash(getActivity());
               ChatRoomActivity.this.finish();
            }
        });

        EventCenter.addListenerWithSource(this, new IChatRoomListEvent() {
            @Override
            public void onChatRoomReceived(ChatRoom chatRoom) {
                ChatRoomListAdapter adapter = (ChatRoomListAdapter) listView.getAdapter();
                // Each room is appended to the adapter as it arrives. This handler does not call
                // notifyDataSetChanged; the list-updated event below does.
                adapter.addChatRoom(chatRoom);
            }

            @Override
            public void onChatRoomListUpdated() {
                ChatRoomListAdapter adapter = (ChatRoomListAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
                // This dismissal ends the loading started in onResume.
                progressDialog.dismiss();
            }
        });
    }

    private void initHeader() {
        // The title bar background and title text take their colors from the chat config held by
        // the config manager.
        int bgColor = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor();
        findViewById(R.id.chatroom_title_bar).setBackgroundColor(bgColor);

        int titleColor = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppFgColor();
        TextView tvTitle = (TextView) findViewById(R.id.tv_chatroom_title);
        tvTitle.setTextColor(titleColor);

        int titleBtnColor = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getBtnFgColor();

        llBack = (LinearLayout) findViewById(R.id.ll_chatroom_back);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the room list while not in any room logs out
                if(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom() == 0) {
                    ManagerProxy.getManager(ILoginManager.class).logout(null);
                }
                // finish runs in both cases. When the user is in a room, this only closes the
                // list.
                ChatRoomActivity.this.finish();
            }
        });
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.lv_chat_room);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                // The item at the tapped position is cast to ChatRoom. The null check skips
                // positions that have no room.
                final ChatRoom chatRoom = (ChatRoom) ((ChatRoomListAdapter) listView.getAdapter()).getItem(position);
                if (chatRoom != null) {
                    // Tapping the room the user is already in closes the list instead of sending
                    // another entry request.
                    if (chatRoom.getRoomId() == ManagerProxy.getManager(IChatRoomManager.class).getCurrentRoomId()) {
                        ChatRoomActivity.this.finish();
                    } else if(chatRoom.isLocked()) {
                        // For a locked room, the password is typed into a plain EditText inside an
                        // alert dialog.
                        final EditText etContent = new EditText(ChatRoomActivity.this);
                        new AlertDialog.Builder(ChatRoomActivity.this).setTitle("Please input password")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(etContent)
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The trimmed password is stored on the same ChatRoom
                                        // object that is passed to requestEnterRoom.
                                        chatRoom.lockedPassword = etContent.getText().toString().trim();
                                        ManagerProxy.getManager(IChatRoomManager.class).requestEnterRoom(chatRoom);
                                        dialog.cancel();
                                        // The loading dialog appears only after the prompt closes.
                                        // It stays until onEnterRoom finishes the activity or
                                        // onFailEnterRoom dismisses it.
                                        progressDialog.show();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel sends no request and leaves the list unchanged.
                                        dialog.cancel();
                                    }
                                }).show();
                    } else {
                        ManagerProxy.getManager(IChatRoomManager.class).requestEnterRoom(chatRoom);
                        progressDialog.show();
                    }
                }
            }
        });
        // The adapter starts empty and is filled later by room events. It must be set before
        // onPause or any event handler casts listView.getAdapter().
        ChatRoomListAdapter adapter = new ChatRoomListAdapter(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void initLoadingDialog() {
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.loading_dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("Loading...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a dialog still showing when onEnterRoom finishes the activity.
        progressDialog.dismiss();
    }
}
