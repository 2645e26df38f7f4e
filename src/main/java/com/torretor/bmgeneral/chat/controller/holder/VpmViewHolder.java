/*
 * Adds a button and one text view to BaseViewHolder, with no behaviour of its own.
 */
package com.torretor.bmgeneral.chat.controller.holder;

import android.widget.Button;
import android.widget.TextView;

public class VpmViewHolder extends BaseViewHolder {
    /**
     * 发送私聊语音按钮
     */
    public Button btnVPM;

    /**
     * 对方的昵称与私聊内容
     */
    public TextView tvContent;


}
