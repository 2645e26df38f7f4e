/*
 * Builds the chat screen's "more" popup menu on top of MenuMorePopupWindow: a grid of
 * icon-and-label cells plus the handlers for what each cell does. The constructor sizes the cells,
 * then initViews lays out the items from createMoreItemList in rows of three. It then sets the
 * hand, mic and camera buttons from the current user fetched through the user manager. The
 * handlers pass each action to a manager looked up with ManagerProxy or to the owning
 * ChatFragment. The picture handler launches a camera or gallery activity on the inherited
 * activity.
 */
package com.torretor.bmgeneral.chat.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.tools.IToolsManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.ChatFragment;
import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天项目popupWindow
 */
public class ChatMenuMorePopupWindow extends MenuMorePopupWindow {
    private String TAG = ChatMenuMorePopupWindow.class.getSimpleName();

    private ChatFragment chatFragment;

    /**
     * Row and cell sizes come from the popup size, each a third of its height; for a 900x600 popup
     * a row is 900x200 and a three-across cell is 300x200.
     */
    private LinearLayout.LayoutParams lpRow;
    private LinearLayout.LayoutParams lpTwoItem;
    private LinearLayout.LayoutParams lpThreeItem;

    /**
     * The layout params must be built before initViews runs, because every row and cell it creates
     * takes one of them; the superclass constructor supplies the rootView and context that
     * initViews reads.
     */
    public ChatMenuMorePopupWindow(Context context, int width, int height, ChatFragment chatFragment) {
        super(context, width, height);
        this.chatFragment = chatFragment;
        lpRow = new LinearLayout.LayoutParams(width, (height / 3));
        lpTwoItem = new LinearLayout.LayoutParams((width / 2), height / 3);
        lpThreeItem = new LinearLayout.LayoutParams((width / 3), height / 3);
        initViews();
    }

    private void initViews() {
        LinearLayout root = (LinearLayout) rootView.findViewById(R.id.popup_window_layout);
        // Nine items come back in both branches of createMoreItemList, so the loop below fills
        // exactly three rows.
        itemList = createMoreItemList();

        itemViewList = new ArrayList<>();
        LinearLayout layout_row = new LinearLayout(context);
        layout_row.setLayoutParams(lpRow);// 线性布局（横向）的参数
        root.addView(layout_row);
        for (int i = 0; i < itemList.size(); i++) {
            // A new row starts before indices 3 and 6, giving rows 0-2, 3-5 and 6-8; any item past
            // index 8 would stay in the third row.
            if (i == 3 || i == 6) {
                layout_row = new LinearLayout(context);
                layout_row.setLayoutParams(lpRow);// 线性布局（横向）的参数
                root.addView(layout_row);
            }

            MoreItem moreItem = itemList.get(i);
            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                    R.layout.item_pm_menu_more, null);
            layout_row.addView(itemLayout);
            itemViewList.add(itemLayout);
            ImageView ivIndicator = (ImageView) itemLayout.findViewById(R.id.iv_indicator);
            TextView tvContent = (TextView) itemLayout.findViewById(R.id.tv_desc);
            ivIndicator.setImageResource(moreItem.getDrawableId());
            // The MoreItem is stored as the cell's tag so the item can be recovered from its view.
            itemLayout.setTag(moreItem);
            setItemListener(moreItem, ivIndicator);
            tvContent.setText(moreItem.getContent());
            itemLayout.setLayoutParams(lpThreeItem);
        }
        // Runs only after every cell exists, so the inherited setters can reach the hand, mic and
        // camera views. They are passed the current user's raised hand, a chat state equal to
        // CHAT_STATUS_MIC, and a video state equal to CAMERA_STATUS_ON.
        setHandButtonStatus(ManagerProxy.getManager(IUserManager.class).getMe().isHandUp());
        setMicButtonStatus(ManagerProxy.getManager(IUserManager.class).getMe().getChatState() == User.CHAT_STATUS_MIC);
        setCameraButtonStatus(ManagerProxy.getManager(IUserManager.class).getMe().getSupportVideoState() == User.CAMERA_STATUS_ON);
    }

    /**
     * Each item pairs a label and icon for its normal state with a second label and icon for its
     * other state, and every label goes through the translation manager. The order of the items
     * fixes their grid position.
     */
    private List<MoreItem> createMoreItemList() {
        List<MoreItem> items = new ArrayList<MoreItem>();
        TranslationManager transManager = (TranslationManager) (ManagerProxy.getManager(ITranslationManager.class));
        /**
         * 0:清除聊天记录
         */
        items.add(MoreItem.createItem(CLEAR_ID, transManager.translate("Clear"),
                R.drawable.menumore_clearbtn, transManager.translate("Clear"),
                R.drawable.menumore_clearbtn));
        items.add(MoreItem.createItem(FONT_ID, transManager.translate("Font"),
                R.drawable.menumore_fontbtn, transManager.translate("Font"),
                R.drawable.menumore_fontbtn));
        items.add(MoreItem.createItem(REPORT_ID, transManager.translate("Report"),
                R.drawable.menumore_reportbtn, transManager.translate("Report"),
                R.drawable.menumore_reportbtn));

        // Hand, mic and camera are the toggles: each one has a different label and a highlighted
        // icon for its second state.
        items.add(MoreItem.createItem(HAND_UP_ID, transManager.translate("Hand Up"),
                R.drawable.menumore_handbtn, transManager.translate("Hand Down"),
                R.drawable.menumore_handbtn_hi));
        items.add(MoreItem.createItem(GET_MIC_ID, transManager.translate("Get Mic"),
                R.drawable.menumore_micbtn, transManager.translate("Put Mic"),
                R.drawable.menumore_micbtn_hi));
        items.add(MoreItem.createItem(OPEN_CAMERA_ID, transManager.translate("Camera On"),
                R.drawable.menumore_camerabtn, transManager.translate("Camera Off"),
                R.drawable.menumore_camerabtn_hi));

        // With a non-empty stored login password, the three upload items get normal and
        // highlighted icons, and audio and video switch to a "Recording" label. Otherwise all
        // three show the same _dis icon and label in both states.
        if (!LoginInfo.getInstance().getPassword().equals("")) {
            items.add(MoreItem.createItem(UPLOAD_PICTURE_ID, transManager.translate("Upload Pic"),
                    R.drawable.menumore_picfilebtn, transManager.translate("Upload Pic"),
                    R.drawable.menumore_picfilebtn_hi));
            items.add(MoreItem.createItem(UPLOAD_AUDIO_ID, transManager.translate("Upload Audio"),
                    R.drawable.menumore_audiofilebtn, transManager.translate("Recording"),
                    R.drawable.menumore_audiofilebtn_hi));
            items.add(MoreItem.createItem(UPLOAD_VIDEO_ID, transManager.translate("Upload Video"),
                    R.drawable.menumore_videofilebtn, transManager.translate("Recording"),
                    R.drawable.menumore_videofilebtn_hi));
        }
        else {
            items.add(MoreItem.createItem(UPLOAD_PICTURE_ID, transManager.translate("Upload Pic"),
                    R.drawable.menumore_picfilebtn_dis, transManager.translate("Upload Pic"),
                    R.drawable.menumore_picfilebtn_dis));
            items.add(MoreItem.createItem(UPLOAD_AUDIO_ID, transManager.translate("Upload Audio"),
                    R.drawable.menumore_audiofilebtn_dis, transManager.translate("Upload Audio"),
                    R.drawable.menumore_audiofilebtn_dis));
            items.add(MoreItem.createItem(UPLOAD_VIDEO_ID, transManager.translate("Upload Video"),
                    R.drawable.menumore_videofilebtn_dis, transManager.translate("Upload Video"),
                    R.drawable.menumore_videofilebtn_dis));
        }
        return items;
    }

    @Override
    public void vpmOperation(MoreItem moreItem) {

    }

    @Override
    public void clearOperation() {
        chatFragment.clearChatMsg();
    }

    /**
     * The request is the same whatever the item's current state.
     */
    @Override
    public void handOperation(MoreItem moreItem) {
        ManagerProxy.getManager(IToolsManager.class).requestSwitchHands();
    }

    /**
     * The normal state carries the "Get Mic" label, so a tap there requests the mic; a tap in the
     * other ("Put Mic") state releases it.
     */
    @Override
    public void micOperation(MoreItem moreItem) {
        if (moreItem.isNormalStatus()) {
            LogUtils.i(TAG, "User request get mic.");
            ManagerProxy.getManager(IVoiceManager.class).requestGetMic();
        }
        else {
            LogUtils.i(TAG, "User request release mic.");
            ManagerProxy.getManager(IVoiceManager.class).requestReleaseMic();
        }
    }

    @Override
    public void onSelectPictureSource(int source) {
        // Values other than PIC_CAMERA and PIC_ALBUM do nothing.
        if (source == PIC_CAMERA) {
            // 检查内存卡
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // The camera is launched only when external storage is mounted, and the photo goes
                // to the URI from activity.newCameraUri(); if storage is not mounted, a toast is
                // shown instead.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.newCameraUri());
                // The camera uses request code 1 and the album request code 0, so the two results
                // reach the activity under different codes.
                activity.startActivityForResult(intent, 1);
            } else {
                Toast.makeText(context, "请确认已经插入SD卡",
                        Toast.LENGTH_LONG).show();
            }
        } else if (source == PIC_ALBUM) {
            Intent intent = new Intent();
            intent.setType("image/*");//选择图片
            intent.setAction(Intent.ACTION_GET_CONTENT);//得到图片后返回
            activity.startActivityForResult(intent, 0);

        }
    }

    /**
     * Starts a file recording through the voice manager with true and returns its int result
     * unchanged.
     */
    @Override
    public int startUploadAudioOperation() {
        return ManagerProxy.getManager(IVoiceManager.class).startRecordingFile(true);
    }
}
