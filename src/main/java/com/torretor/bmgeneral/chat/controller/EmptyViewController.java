/*
 * Fallback row controller that binds nothing and registers no listener, using a plain
 * BaseViewHolder; the factory returns it for any view type it does not recognise, and its layout
 * id is 0.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.view.View;

import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.chat.controller.holder.BaseViewHolder;

public class EmptyViewController extends BaseMsgViewController<BaseViewHolder> {

	public EmptyViewController(Context context, Message message, View convertView) {
		super(context, message, convertView);
	}

	@Override
	protected void preConfig() {}

	@Override
	protected void updateViews() {}

	@Override
	protected void setupViewHolder() {}

	@Override
	public void setupListener() {}

	@Override
	protected int getLayoutResId() {
		return 0;
	}

	@Override
	protected BaseViewHolder createViewHolder() {
		return new BaseViewHolder();
	}
}
