package com.torretor.bmgeneral.chat.controller.holder;

import android.view.View;

import com.torretor.bmcore.model.im.Message;

public class BaseViewHolder {
    /**
     * 气泡区域
     */
    public View contentContainer;
    /**
     * The message the row shows now. A recycled row's earlier controller draws nothing once it
     * differs from its own.
     */
    public Message message;


}
