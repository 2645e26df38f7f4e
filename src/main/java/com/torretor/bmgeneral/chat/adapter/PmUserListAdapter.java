package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;

/**
 * 私聊用户列表Adapter. Rows keep the order of getDisplayedUserList, PmListFragment's item click
 * picks the row's user, and each row shows the user's unread private message count.
 */
public class PmUserListAdapter extends BaseUserListAdapter {

    public PmUserListAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_pm_user_list;
    }

    @Override
    protected void bindExtra(View convertView, User user) {
        TextView tvUnread = (TextView) convertView.findViewById(R.id.tv_unread_count);
        int unread = user.getUnreadCount();
        if (unread > 0) {
            tvUnread.setText(String.valueOf(unread));
            tvUnread.setVisibility(View.VISIBLE);
        } else {
            tvUnread.setVisibility(View.GONE);
        }
    }
}
