/*
 * Shows a message's content as plain text in the system list row, with no sender details, transfer
 * state or listeners; the holder also keeps the row's button.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torretor.bmcore.model.im.Message;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.controller.holder.VpmViewHolder;

public class VpmMsgViewController extends BaseMsgViewController<VpmViewHolder> {

    public VpmMsgViewController(Context context, Message message, View convertView) {
        super(context, message, convertView);
    }

    @Override
    protected VpmViewHolder createViewHolder() {
        return new VpmViewHolder();
    }

    @Override
    protected int getLayoutResId() {
        // Shares the system list layout, which holds both the text view and the button looked up
        // below.
        return R.layout.item_chat_system_list;
    }

    @Override
    protected void updateViews() {
        // Content is set as it is on every update.
        holder.tvContent.setText(message.getContent());
    }

    @Override
    protected void setupViewHolder() {
        holder.tvContent = (TextView) convertView.findViewById(R.id.tv_system);
        holder.btnVPM = (Button) convertView.findViewById(R.id.btn_vpm);
    }

    @Override
    protected void preConfig() {
    }

    @Override
    protected void setupListener() {
    }

}
