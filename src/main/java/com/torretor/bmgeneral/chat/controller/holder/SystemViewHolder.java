/*
 * Adds one text view to BaseViewHolder and carries no logic.
 */
package com.torretor.bmgeneral.chat.controller.holder;

import android.widget.TextView;

public class SystemViewHolder extends BaseViewHolder {

    /**
     * 系统消息
     */
    public TextView tvContent;


}
