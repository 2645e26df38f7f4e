/*
 * Holds public view references for a text row, beside BaseViewHolder's container and message, and
 * has no logic of its own.
 */
package com.torretor.bmgeneral.chat.controller.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class TextViewHolder extends BaseViewHolder {
    /**
     * 用户头像
     */
    public ImageView ivUser;
    /**
     * 用户昵称
     */
    public TextView tvFromNick;
    public TextView tvToNick;
    /**
     * TAG提示，表示私聊等
     */
    public TextView tvTagOfPM;
    /**
     * 文本消息内容
     */
    public TextView tvContent;


}
