/*
 * Holds public view references for a voice row. Beside BaseViewHolder's container and message, it
 * mirrors ImageViewHolder minus the size or progress text, and it carries no logic.
 */
package com.torretor.bmgeneral.chat.controller.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class VoiceViewHolder extends BaseViewHolder {
    /**
     * 用户头像
     */
    public ImageView ivUser;
    /**
     * 用户昵称
     */
    public TextView tvFromNick;
    public TextView tvToNick;
    /**TAG提示，表示私聊*/
    public TextView tvTagOfPM;
    /**语音内容*/
    public ImageView ivContent;
    /**
     * 语音时长
     */
    public TextView tvFileDuration;
    /**语音消息状态：未下载+播放按钮，已下载+文件大小*/
    public ImageView ivTransferedStatus;
}
