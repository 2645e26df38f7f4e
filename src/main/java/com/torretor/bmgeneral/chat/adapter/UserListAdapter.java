package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.view.View;

import com.torretor.bmcore.model.user.IUserEvent;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;

/**
 * 公共聊天室用户列表Adapter. ChatFragment sets no item-click listener, so a row tap raises
 * IUserEvent 4120 (onSelectUser) with the row's user, which makes that user the public target.
 */
public class UserListAdapter extends BaseUserListAdapter {

    private static final String TAG = "UserListAdapter";

    public UserListAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_user_list;
    }

    @Override
    protected void bindExtra(View convertView, final User user) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "Select user " + user.getUserId());
                EventCenter.notifyEvent(IUserEvent.class, 4120, user);
            }
        });
    }
}
