/*
 * Binds a system prompt row: one text view that shows the message content in the chat foreground
 * color taken from the config, with no event listener.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.controller.holder.SystemViewHolder;

public class SystemMsgViewController extends BaseMsgViewController<SystemViewHolder> {

	public SystemMsgViewController(Context context, Message message, View convertView) {
		super(context, message, convertView);
	}

	@Override
	protected void preConfig() {}

	@Override
	protected void updateViews() {
		holder.tvContent.setText(message.getContent());
		// The color is read from the config on every bind rather than in setupViewHolder, so rows
		// bound after a config change pick up the new color.
		holder.tvContent.setTextColor(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getChatFgColor());
	}

	@Override
	protected void setupViewHolder() {
		holder.tvContent = (TextView)convertView.findViewById(R.id.tv_system);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_chat_system_list;
	}

	@Override
	protected void setupListener() {}

	@Override
	protected SystemViewHolder createViewHolder() {
		return new SystemViewHolder();
	}
}
