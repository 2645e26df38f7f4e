/*
 * Holds public references to an image row's views, on top of BaseViewHolder's bubble container and
 * message. It has no logic, so binding code sets these fields and reads them back directly.
 */
package com.torretor.bmgeneral.chat.controller.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ImageViewHolder extends BaseViewHolder {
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
     * 图片内容
     */
    public ImageView ivContent;
    /**
     * 图片大小显示，未下载则下载，已下载则显示大小
     */
    public TextView tvFileSizeProgress;
    /**
     * 视频文件播放时间
     */
    public TextView tvFileDuration;
    /**
     * 发送状态
     */
    public ImageView ivTransferedStatus;


}
