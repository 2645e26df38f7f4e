/*
 * Lets the user pick a room and returns its id to the calling activity. It reuses the room list
 * layout and fills its adapter from room-list events, keeping only unlocked rooms. A tap finishes
 * with RESULT_OK and the room id in an extra, and the back button finishes with RESULT_CANCELED.
 * Each resume clears the adapter and requests the list again.
 */
package com.torretor.bmgeneral.room;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomListEvent;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmgeneral.BaseActivity;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.adapter.ChatRoomListAdapter;
import com.torretor.common.event.EventCenter;

public class ChatRoomMoveActivity extends BaseActivity {


    private final static String TAG = "ChatRoomMoveActivity";

    public final static int ROOMTYPE_ALL = 0;
    public final static int ROOMTYPE_NONLOCK = 1;

    private LinearLayout llBack;
    private ListView listView;
    private Dialog progressDialog;
    /**
     * The adapter is kept in a field so the event handler and click listener can use it directly,
     * without casting listView.getAdapter().
     */
    private ChatRoomListAdapter adapter;
    private int roomType;

    /**
     * This handler is registered in addEvents and receives the replies to the request made in
     * onResume.
     */
    private IChatRoomListEvent chatRoomListEvent = new IChatRoomListEvent() {

        @Override
        public void onChatRoomReceived(ChatRoom chatRoom) {
            // Locked rooms are filtered out, so only rooms needing no password can be chosen here,
            // and no password prompt is needed.
            if(!chatRoom.isLocked()){
                adapter.addChatRoom(chatRoom);
            }
        }

        @Override
        public void onChatRoomListUpdated() {
            // Refreshes the view once the whole list has arrived.
            adapter.notifyDataSetChanged();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);

        llBack = (LinearLayout) findViewById(R.id.ll_chatroom_back);
        listView = (ListView) findViewById(R.id.lv_chat_room);

        // The adapter is created before initListener runs, because the click listener reads this
        // field.
        adapter = new ChatRoomListAdapter(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        initViews();
        initListener();
        initLoadingDialog();
    }

    private void initViews() {
        int bgColor = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppBgColor();
        findViewById(R.id.chatroom_title_bar).setBackgroundColor(bgColor);

        int titleColor = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getAppFgColor();
        TextView tvTitle = (TextView) findViewById(R.id.tv_chatroom_title);
        tvTitle.setTextColor(titleColor);

        int titleBtnColor =  ManagerProxy.getManager(IConfigManager.class).getChatConfig().getBtnFgColor();
    }

    private void initLoadingDialog() {
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.loading_dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("Loading...");
    }

    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {

                ChatRoom chatRoom = (ChatRoom) adapter.getItem(position);
                Intent intent = new Intent();
                // The extra key must match exactly, spelling included, the key the calling
                // activity reads from the result intent.
                intent.putExtra("SElECTE_ROOM_ID", chatRoom.getRoomId());
                ChatRoomMoveActivity.this.setResult(RESULT_OK, intent);
                ChatRoomMoveActivity.this.finish();
            }
        });

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels without a data intent, so the caller receives no room id.
                setResult(RESULT_CANCELED);
                ChatRoomMoveActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reply lists every room again, so the list starts empty.
        adapter.setRoomList(null);
        ManagerProxy.getManager(IChatRoomManager.class).getChatRoomList();
        // Replies arrive through chatRoomListEvent and go into the adapter that was just cleared.
        ManagerProxy.getManager(IChatRoomManager.class).requestRoomList();
    }

    @Override
    protected void addEvents() {
        super.addEvents();
        // Registered with this activity as its source, like the listeners of the room list screen.
        EventCenter.addListenerWithSource(this,chatRoomListEvent);
    }

}
