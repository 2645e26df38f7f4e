package com.torretor.bmgeneral.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torretor.bmcore.config.ChatConfig;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.operator.IOperatorManger;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.room.ILogoutEvent;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.video.IVideoEvent;
import com.torretor.bmcore.manager.video.IVideoManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.im.IMessageEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.IUserEvent;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.BaseActivity;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.camera.CameraSurfaceView;
import com.torretor.bmgeneral.camera.GLFrameRenderer;
import com.torretor.bmgeneral.picture.PictureActivity;
import com.torretor.bmgeneral.util.NavigationUtils;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The chat screen. It hosts the Chat, PM, Tools and Settings tabs in R.id.realtabcontent, the video
 * area (a watched webcam and my camera preview) and the unread badges, and it receives the results
 * of the pickers that the tabs start.
 */
public class ChattingActivity extends BaseActivity {
    private static final String TAG = "ChattingActivity";

    private static final int[] TAB_IDS = {R.id.tab_chat, R.id.tab_pm, R.id.tab_tools, R.id.tab_settings};
    private static final Class<?>[] TAB_FRAGMENTS = {ChatFragment.class, PmListFragment.class,
            ToolsFragment.class, SettingsFragment.class};

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Public unread badge on the Chat tab. ChatFragment hides it when it resumes.
     */
    public static TextView tvMsgCountPub;
    public static boolean notificationSoundOn = true;

    private TextView tvMsgCountPri;
    private View tabBar;
    private View videoLayout;
    private CameraSurfaceView cameraView;
    private GLSurfaceView glView;
    private GLFrameRenderer glRenderer;
    /**
     * The user whose webcam is shown, and the Y size of its frames (0 when none is shown).
     */
    private int watchedUid;
    private int watchedFrameSize;
    /**
     * The file the camera app was last asked to write (EXTRA_OUTPUT).
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        logRoom(getIntent());

        tvMsgCountPub = (TextView) findViewById(R.id.tv_msg_count_pub);
        tvMsgCountPri = (TextView) findViewById(R.id.tv_msg_count_pri);
        tabBar = findViewById(R.id.tab_bar);
        initTabs();
        initVideo();
        if (savedInstanceState == null) {
            selectTab(0);
        }
    }

    /**
     * NavigationUtils.toChat reuses this screen when another room is entered; the Chat tab is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        logRoom(intent);
        selectTab(0);
    }

    private void logRoom(Intent intent) {
        ChatRoom chatRoom = intent.getParcelableExtra(NavigationUtils.EXTRA_CHAT_ROOM);
        LogUtils.d(TAG, "Chatting in room " + (chatRoom == null ? null : chatRoom.getRoomName()));
    }

    private void initTabs() {
        ChatConfig config = ManagerProxy.getManager(IConfigManager.class).getChatConfig();
        tabBar.setBackgroundColor(config.getAppBgColor());
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            TextView tab = (TextView) findViewById(TAB_IDS[i]);
            tab.setTextColor(config.getBtnFgColor());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
    }

    private void selectTab(int index) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setAlpha(i == index ? 1f : 0.5f);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.realtabcontent, Fragment.instantiate(this, TAB_FRAGMENTS[index].getName()))
                .commit();
    }

    private boolean isShowing(Class<?> fragmentClass) {
        return fragmentClass.isInstance(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
    }

    private void initVideo() {
        videoLayout = findViewById(R.id.video_layout);
        cameraView = (CameraSurfaceView) findViewById(R.id.camera_preview);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagerProxy.getManager(IVideoManager.class).switchCamera();
            }
        });

        glView = (GLSurfaceView) findViewById(R.id.gl_video);
        glView.setEGLContextClientVersion(2);
        glRenderer = new GLFrameRenderer(glView,
                (int) getResources().getDimension(R.dimen.camera_preview_width),
                (int) getResources().getDimension(R.dimen.camera_preview_height));
        glView.setRenderer(glRenderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // A tap on the watched webcam stops watching it.
        glView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ManagerProxy.getManager(IVideoManager.class).requestReleasePersonalVideo(watchedUid);
                } catch (IUserManager.UserNotFoundException e) {
                    LogUtils.w(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
        updatePriUnreadCount(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
    }

    @Override
    protected void addEvents() {
        super.addEvents();
        EventCenter.addListenerWithSource(this, messageEvent);
        EventCenter.addListenerWithSource(this, videoEvent);
        EventCenter.addListenerWithSource(this, userEvent);
        EventCenter.addListenerWithSource(this, logoutEvent);
    }

    public void showTab() {
        tabBar.setVisibility(View.VISIBLE);
    }

    public void hideTab() {
        tabBar.setVisibility(View.GONE);
    }

    public void showVideo() {
        videoLayout.setVisibility(View.VISIBLE);
    }

    public void hideVideo() {
        videoLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the total private unread count on the PM tab.
     *
     * @param withSound also play the notification sound (for a newly received message)
     */
    public void updatePriUnreadCount(boolean withSound) {
        showCount(tvMsgCountPri, ManagerProxy.getManager(IMessageManager.class).getPriUnreadCount());
        if (withSound) {
            playNotificationSound();
        }
    }

    private static void showCount(TextView badge, int count) {
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void playNotificationSound() {
        if (notificationSoundOn) {
            Ringtone ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    private boolean isFromOthers(Message message) {
        return message.getFromUid() != ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
    }

    /**
     * Starts recording a video file (public from the Chat tab, private from the PM tab) with the
     * camera preview shown, or stops it; VideoManager sends the file when it stops.
     */
    public void switchVideoFilePreview() {
        IVideoManager videoManager = ManagerProxy.getManager(IVideoManager.class);
        if (videoManager.isRecordingVideoFile()) {
            videoManager.stopRecordingVideoFile();
            videoManager.setRecordingVideoFile(false);
            cameraView.getHolder().removeCallback(startRecordingCallback);
            // The preview stays while my camera is published.
            if (ManagerProxy.getManager(IUserManager.class).getMe().getSupportVideoState() != User.CAMERA_STATUS_ON) {
                cameraView.hide();
                videoManager.stopCamera();
            }
        } else {
            videoManager.setRecordingVideoFile(true);
            if (cameraView.getVisibility() == View.VISIBLE) {
                videoManager.startRecordingVideoFile(!isShowing(PmListFragment.class));
            } else {
                // Added after show() so it runs after CameraSurfaceView has opened the camera.
                cameraView.show();
                cameraView.getHolder().addCallback(startRecordingCallback);
            }
        }
    }

    private SurfaceHolder.Callback startRecordingCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (width == 0 || height == 0) {
                return;
            }
            holder.removeCallback(this);
            ManagerProxy.getManager(IVideoManager.class).startRecordingVideoFile(!isShowing(PmListFragment.class));
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera app that wrote EXTRA_OUTPUT may return no data.
        if (resultCode != RESULT_OK || data == null && requestCode != 1 && requestCode != 17) {
            return;
        }
        try {
            switch (requestCode) {
                case 0:
                case 1:
                case 17: {
                    // 0/1: public picture (album/camera), 17: PM picture.
                    boolean isPublic = requestCode != 17;
                    IMessageManager messageManager = ManagerProxy.getManager(IMessageManager.class);
                    messageManager.sendImageFileMessage(messageManager.getTargetId(isPublic), 0,
                            savePicture(data), isPublic);
                    break;
                }
                case 2:
                    ManagerProxy.getManager(IVoiceManager.class).playLocalMusic(this, data.getData());
                    break;
                case 3: {
                    // The room chosen in ChatRoomMoveActivity for OperatorDialog's "move user".
                    ChatRoom room = ManagerProxy.getManager(IChatRoomManager.class)
                            .getChatRoom(data.getIntExtra("SElECTE_ROOM_ID", 0));
                    ManagerProxy.getManager(IOperatorManger.class).requestMoveUser(room);
                    break;
                }
                default:
                    break;
            }
        } catch (IOException | IMessageManager.IllegalMessagePropertyException e) {
            LogUtils.w(TAG, "Cannot send the picture: " + e);
        }
    }

    /**
     * A new file in the image directory for the camera app to write the photo into.
     */
    public Uri newCameraUri() {
        cameraFile = new File(FileUtils.getImageFilePath(System.currentTimeMillis() + ".jpg"));
        return Uri.fromFile(cameraFile);
    }

    /**
     * Returns a local file of the picked picture: PictureActivity's path or the photo the camera
     * wrote as they are, otherwise the gallery content or the camera thumbnail written into the
     * image directory.
     */
    private String savePicture(Intent data) throws IOException {
        String path = data == null ? null : data.getStringExtra(PictureActivity.class.getSimpleName());
        if (path != null) {
            return path;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null && cameraFile != null && cameraFile.length() > 0) {
            return cameraFile.getPath();
        }
        File file = new File(FileUtils.getImageFilePath(System.currentTimeMillis() + ".jpg"));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (uri != null) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return file.getPath();
    }

    /**
     * Back returns to the room list, unless a "more" popup of the Chat or PM tab is open.
     */
    @Override
    public void onBackPressed() {
        if (ChatFragment.isPopupWindow() || PmListFragment.isPopupWindow()) {
            return;
        }
        NavigationUtils.toChatRoom(this);
    }

    private IMessageEvent messageEvent = new IMessageEvent() {
        @Override
        public void onReceiveNewPubMessage(Message message) {
            IMessageManager messageManager = ManagerProxy.getManager(IMessageManager.class);
            if (isShowing(ChatFragment.class)) {
                // Read as it arrives; ChatFragment.onResume clears the count the same way.
                messageManager.setPubUnreadCount(0);
            } else {
                showCount(tvMsgCountPub, messageManager.getPubUnreadCount());
            }
            if (isFromOthers(message)) {
                playNotificationSound();
            }
        }

        @Override
        public void onReceivePriMessage(Message message) {
            updatePriUnreadCount(isFromOthers(message));
        }

        @Override
        public void onReadHistory(List<Message> messages) {
        }
    };

    private IVideoEvent videoEvent = new IVideoEvent() {
        @Override
        public void onStartShowPersonalVideo(int uid) {
            try {
                User user = ManagerProxy.getManager(IUserManager.class).getUser(uid);
                watchedUid = uid;
                watchedFrameSize = user.getVideoWidth() * user.getVideoHeight();
                glRenderer.update(user.getVideoWidth(), user.getVideoHeight());
                glView.setVisibility(View.VISIBLE);
            } catch (IUserManager.UserNotFoundException e) {
                LogUtils.w(TAG, e.getMessage());
            }
        }

        @Override
        public void onStopShowPersonalVideo(int uid) {
            watchedFrameSize = 0;
            glView.setVisibility(View.GONE);
        }

        @Override
        public void onRenderVideo(byte[] y, byte[] u, byte[] v, int decoderIdx) {
            // Only frames of the watched size fit the renderer's planes.
            if (y.length == watchedFrameSize) {
                glRenderer.update(y, u, v);
            }
        }
    };

    /**
     * Shows my camera preview while my camera is published (video state 3): showing it opens the
     * camera through CameraSurfaceView.
     */
    private IUserEvent userEvent = new IUserEvent() {
        @Override
        public void onChangeUserVideoStatus(User user) {
            if (user.getUserId() != ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom()) {
                return;
            }
            IVideoManager videoManager = ManagerProxy.getManager(IVideoManager.class);
            if (user.getSupportVideoState() == User.CAMERA_STATUS_ON) {
                cameraView.show();
            } else if (!videoManager.isRecordingVideoFile()) {
                cameraView.hide();
                videoManager.stopCamera();
            }
        }

        @Override
        public void onReceiveUser(User user) {
        }

        @Override
        public void onReceiveNewUser(User user) {
        }

        @Override
        public void onChangeUserName(User user) {
        }

        @Override
        public void onChangeUserDefined(User user) {
        }

        @Override
        public void onChangeUserLevel(User user) {
        }

        @Override
        public void onUserQuit(User user) {
        }

        @Override
        public void onSelectUser(User user) {
        }

        @Override
        public void onChangeUserChatStatus(User user) {
        }
    };

    /**
     * Same reaction as ChatRoomActivity: a logout (by the user or a kick) returns to the splash.
     */
    private ILogoutEvent logoutEvent = new ILogoutEvent() {
        @Override
        public void onLogout(String reason) {
            if (reason != null && reason.length() > 0) {
                Toast.makeText(ChattingActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
            ManagerProxy.getManager(IVideoManager.class).stopCamera();
            NavigationUtils.toSplash(getActivity());
            ChattingActivity.this.finish();
        }
    };
}
