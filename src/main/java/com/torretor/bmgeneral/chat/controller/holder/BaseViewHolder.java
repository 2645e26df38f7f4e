package com.torretor.bmgeneral.chat.controller.holder;

import android.view.View;

public class BaseViewHolder {
    /**
     * 气泡区域
     */
    public View contentContainer;


}
