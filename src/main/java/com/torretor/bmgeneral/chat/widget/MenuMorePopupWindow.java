/*
 * Shows the chat screen's bottom "more" menu in a PopupWindow and turns taps on its icons into
 * actions. setItemListener sends each MoreItem, by its id, to a handler. Font settings, camera
 * start and stop, the picture-source dialog and the video preview are handled here. Audio
 * recording, the picture source choice, hand-up, mic, clear and VPM are left to subclasses. The
 * set*ButtonStatus methods walk itemViewList, read the MoreItem stored as each layout's tag and
 * redraw the matching button, so that list must hold the tagged item layouts before any of them is
 * called.
 */
package com.torretor.bmgeneral.chat.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.video.IVideoManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.chat.adapter.OperationItem;
import com.torretor.bmgeneral.chat.adapter.OperationsListAdapter;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;
import com.torretor.common.util.ui.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MenuMorePopupWindow {
    private static String TAG = MenuMorePopupWindow.class.getSimpleName();

    /**
     * Item ids, matched against MoreItem.id in setItemListener and in the set*ButtonStatus
     * lookups; each id selects exactly one handler.
     */
    protected static final int CLEAR_ID = 0;

    protected static final int FONT_ID = 1;

    protected static final int REPORT_ID = 2;

    protected static final int HAND_UP_ID = 3;

    protected static final int GET_MIC_ID = 4;

    protected static final int OPEN_CAMERA_ID = 5;

    protected static final int UPLOAD_PICTURE_ID = 6;

    protected static final int UPLOAD_AUDIO_ID = 7;

    protected static final int UPLOAD_VIDEO_ID = 8;

    protected static final int VPM_ID = 9;

    /**
     * Picture-source ids travel as OperationItem ids and come back through onSelectPictureSource;
     * they are a separate id space from the item ids, so PIC_ALBUM being 0 like CLEAR_ID causes no
     * clash.
     */
    protected static final int PIC_ALBUM = 0;
    protected static final int PIC_CAMERA = 1;

    private PopupWindow popupWindow;

    protected View rootView;

    protected Context context;

    protected ChattingActivity activity;

    /**
     * itemViewList must hold one LinearLayout per button, each with its MoreItem set as the view
     * tag, because every status setter casts the tag to MoreItem.
     */
    List<MoreItem> itemList;
    List<LinearLayout> itemViewList;

    public MenuMorePopupWindow(Context context, int width, int height) {
        this.context = context;
        // The cast throws ClassCastException unless the context is a ChattingActivity; activity is
        // needed for the video preview and as the owner of the picture dialog.
        activity = (ChattingActivity) context;
        rootView = LayoutInflater.from(context).inflate(R.layout.popup_window_menu_more, null);
        popupWindow = new PopupWindow(rootView, width, height);
        // A transparent background combined with outside-touchable lets a tap outside the popup
        // close it while the window itself stays see-through.
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        popupWindow.setOutsideTouchable(true);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public void show(View parentView) {
        // Shown at the bottom of the window that parentView belongs to, with no x or y offset.
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * 重置按钮至初始状态.
     */
    public void recordButtonToNormal() {
    }

    /**
     * Called on ACTION_DOWN of the audio button; a return of 0 means recording started, and any
     * other value produces the "Cannot record now." toast.
     */
    public abstract int startUploadAudioOperation();

    /**
     * 选择字体.
     */
    public void selectFontOperation() {
        // The popup is closed before the text settings screen opens.
        dismiss();
        NavigationUtils.toTextSettingActivity(context);
    }

    /**
     * Receives PIC_ALBUM or PIC_CAMERA, the id of the row tapped in the picture-source dialog.
     */
    public abstract void onSelectPictureSource(int source);

    public abstract void handOperation(MoreItem item);

    public abstract void micOperation(MoreItem item);

    public abstract void clearOperation();

    public void reportOperatioin() {
        reportDialog();
    }

    public void cameraOperation(MoreItem item) {
        // Normal status means the camera is off, so a tap requests a start; pressed status
        // requests a stop. The item's status is not changed here; setCameraButtonStatus redraws
        // it.
        if (item.isNormalStatus()) {
            ManagerProxy.getManager(IVideoManager.class).requestStartCamera();
        } else {
            ManagerProxy.getManager(IVideoManager.class).requestStopCamera();
        }
    }

    public abstract void vpmOperation(MoreItem item);

    public void uploadPictureOperation() {
        // A uid of 0 counts as not registered: the user only gets a toast and the popup stays
        // open. Otherwise the source dialog is shown and the popup is closed.
        if(0 != LoginInfo.getInstance().getUid()) {
            getSelectPicDialog().show();
            dismiss();
        } else {
            UIUtils.toast(context, "For registered member only");
        }
    }

    public void uploadVideoOperation() {
        activity.switchVideoFilePreview();
    }

    /**
     * 创建弹出列表数据.
     */
    private List<OperationItem> createOperationItemList(int pic_type) {
        // Only UPLOAD_PICTURE_ID yields entries, album and then camera; any other type returns an
        // empty list. Labels pass through the translation manager.
        List<OperationItem> listItem = new ArrayList<OperationItem>();
        TranslationManager tmanger = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        if(pic_type == UPLOAD_PICTURE_ID) {
            listItem.add(new OperationItem(PIC_ALBUM, tmanger.translate("From Album")));
            listItem.add(new OperationItem(PIC_CAMERA, tmanger.translate("From Camera")));
        }
        return listItem;
    }

    /**
     * 得到选择图片的弹出框.
     */
    private Dialog getSelectPicDialog() {
        // A new dialog and adapter are built on every call, so each tap on the picture button gets
        // a fresh list.
        final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_operator_list, null);
        ListView listView = (ListView)view.findViewById(R.id.list_operator);
        final OperationsListAdapter adapter = new OperationsListAdapter(activity);
        adapter.initData(createOperationItemList(UPLOAD_PICTURE_ID));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OperationItem item = adapter.getItem(position);
                // The dialog is closed before the source is forwarded, and a null item is ignored
                // rather than passed on.
                dialog.dismiss();
                if(item != null) onSelectPictureSource(item.id);
            }
        });
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        // Placed at the screen bottom, animated with translatestyle, and closed by an outside tap.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.translatestyle);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * 消息举报的对话框.
     */
    private void reportDialog() {
        // Both buttons have null listeners, so either one only closes the dialog.
        new AlertDialog.Builder(context).setTitle("Account without email")
                .setMessage("please set your email.")
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    private void startSendEmailIntent(long uid) {
        // Builds a SENDTO intent whose subject is "Report" followed by the uid (uid 42 gives
        // "Report42") and whose stream is the uid's image file, starts it, then shows a toast.
        String path = FileUtils.getImageFilePath(String.valueOf(uid));
        File file     = new File(path);
        Intent data=new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:report@mail.example"));
        data.putExtra(Intent.EXTRA_SUBJECT, "Report" + uid);
        data.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        data.setType("image/jpg");
        context.startActivity(data);
        UIUtils.toast(context, "email sent successfully");
    }

    /**
     * 设置按钮的状态.
     */
    private void setButtonStatus(LinearLayout layout, MoreItem item, boolean isPressed){
        // Status is written first because getDrawableId and getContent pick the normal or pressed
        // pair from it.
        if(isPressed) {
            item.status = MoreItem.PRESSED_STATUS;
        } else {
            item.status = MoreItem.NORMAL_STATUS;
        }
        // The layout must contain iv_indicator and tv_desc views.
        ImageView imv = (ImageView)layout.findViewById(R.id.iv_indicator);
        TextView tv = (TextView)layout.findViewById(R.id.tv_desc);

        imv.setImageResource(item.getDrawableId());
        tv.setText(item.getContent());
    }

    /**
     * 设置抢麦按钮.
     */
    public void setHandButtonStatus(boolean isPressed) {
        // Every layout tagged with HAND_UP_ID is updated; if none matches, nothing changes.
        for(LinearLayout layout : itemViewList) {
            MoreItem item = (MoreItem) layout.getTag();
            if(item.id == HAND_UP_ID) {
                setButtonStatus(layout, item, isPressed);
            }
        }
    }

    /**
     * 设置上下麦按钮.
     */
    public void setMicButtonStatus(boolean isPressed) {
        LogUtils.i(TAG, "Update get mic button appreance.");
        MoreItem item;
        for(LinearLayout layout : itemViewList) {
            item = (MoreItem) layout.getTag();
            // The same tag lookup as the hand button, keyed on GET_MIC_ID.
            if(item.id == GET_MIC_ID) {
                setButtonStatus(layout, item, isPressed);
            }
        }
    }

    /**
     * 设置开启摄像按钮.
     */
    public void setCameraButtonStatus(boolean isPressed) {
        for(LinearLayout layout : itemViewList) {
            MoreItem item = (MoreItem) layout.getTag();
            // The same tag lookup, keyed on OPEN_CAMERA_ID; called after a camera start or stop so
            // the icon follows the real camera state.
            if(item.id == OPEN_CAMERA_ID) {
                setButtonStatus(layout, item, isPressed);
            }
        }
    }

    /**
     * 设置声音处理模式.
     */
    public void setVpmButtonStatus(boolean isPressed) {
        for(LinearLayout layout : itemViewList) {
            MoreItem item = (MoreItem) layout.getTag();
            // The same tag lookup, keyed on VPM_ID.
            if(item.id == VPM_ID) {
                setButtonStatus(layout, item, isPressed);
            }
        }
    }

    protected void setItemListener(final MoreItem item, ImageView iv) {
        // Only the icon view gets a listener, and an id without a case gets none. item is final so
        // the anonymous listeners can hand it to handlers that read its current status.
        switch(item.id) {
            case REPORT_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        reportOperatioin();
                    }
                });
            }
            break;
            case CLEAR_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        clearOperation();
                    }
                });
            }
            break;
            case FONT_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectFontOperation();
                    }
                });
            }
            break;
            case HAND_UP_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handOperation(item);
                    }
                });
            }
            break;
            case GET_MIC_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        micOperation(item);
                    }
                });
            }
            break;
            case OPEN_CAMERA_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        cameraOperation(item);
                    }
                });
            }
            break;

            case UPLOAD_PICTURE_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        uploadPictureOperation();
                    }
                });
            }
            break;
            case UPLOAD_AUDIO_ID: {
                // Hold to record; release to finish, cancel to discard.
                iv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true for DOWN keeps this view as the touch target, so it later
                        // receives UP or CANCEL; any other action, such as MOVE, returns false.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                if (0 == startUploadAudioOperation()) {
                                    UIUtils.toast(context, "Hold on to recording...");
                                } else {
                                    UIUtils.toast(context, "Cannot record now.");
                                }
                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                // Releasing the finger tells the voice manager to finish the
                                // recording file.
                                ManagerProxy.getManager(IVoiceManager.class).finishRecordingFile();
                                break;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                // A cancelled gesture discards the recording instead of finishing
                                // it.
                                ManagerProxy.getManager(IVoiceManager.class).cancelRecordingFile();
                                break;
                            }
                            default:
                                return false;
                        }
                        return true;
                    }
                });
            }
            break;
            case UPLOAD_VIDEO_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        uploadVideoOperation();
                    }
                });
            }
            break;
            //VPM: Voice Process Mode.
            case VPM_ID: {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        vpmOperation(item);
                    }
                });
            }
            break;
            default: break;
        }
    }
}
