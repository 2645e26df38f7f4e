package com.torretor.bmcore.manager.chat;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.torretor.bmcore.config.ChatConfig;
import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.im.IMessageEvent;
import com.torretor.bmcore.model.im.IMessageProgressEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.message.BMMessage;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgEnableVPM;
import com.torretor.bmcore.protocol.message.in.BMInMsgFile;
import com.torretor.bmcore.protocol.message.in.BMInMsgPriText;
import com.torretor.bmcore.protocol.message.in.BMInMsgPubText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgFile;
import com.torretor.bmcore.protocol.message.out.BMOutMsgPriFile;
import com.torretor.bmcore.protocol.message.out.BMOutMsgPriText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgPubFile;
import com.torretor.bmcore.protocol.message.out.BMOutMsgPubText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgText;
import com.torretor.common.event.EventCenter;
import com.torretor.common.http.HttpManager;
import com.torretor.common.util.ChatContentUtils;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Chat messages of the current room: sends public and private text and files, receives them
 * (orders 104/105/116/146/147), keeps the public history and one private thread per user, and
 * counts unread messages. New messages go out as IMessageEvent 80 (public) or 8211 (private).
 * <p>Mic notices (113/114) are posted by UserManager and meeting notices (132/133) by
 * VideoManager, so they are not handled here.</p>
 */
public class MessageManager extends BaseManager implements IMessageManager {

    private static final String TAG = "MessageManager";

    /**
     * Shortest time between two text messages; a quicker one throws
     * FrequentlySendMessageException ("Please wait for a while.").
     */
    private static final long TEXT_SEND_INTERVAL = 1000;

    private int pubTargetId;
    private int priTargetId;
    private long lastTextSentTime;
    private int pubUnreadCount;
    /**
     * Sequence number of my file messages (P7), shown next to each file.
     */
    private int fileMsgSeq;

    private ArrayList<Message> pubMessages = new ArrayList<>();
    /**
     * Private threads keyed by the other user's sequence in the room.
     */
    private SparseArray<ArrayList<Message>> priMessages = new SparseArray<>();

    @Override
    public int getTargetId(boolean isPublic) {
        return isPublic ? pubTargetId : priTargetId;
    }

    @Override
    public void setTargetId(int targetId, boolean isPublic) {
        if (isPublic) {
            pubTargetId = targetId;
        } else {
            priTargetId = targetId;
        }
    }

    @Override
    public void dispatchOPMessage(final Message message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                pubMessages.add(message);
                EventCenter.notifyEvent(IMessageEvent.class, 80, message);
            }
        });
    }

    @Override
    public void sendTextMessage(int targetId, String text, boolean isPublic) throws IllegalMessagePropertyException, FrequentlySendMessageException {
        long now = System.currentTimeMillis();
        if (now - lastTextSentTime < TEXT_SEND_INTERVAL) {
            throw new FrequentlySendMessageException("Message sent too frequently.");
        }

        IConfigManager configManager = ManagerProxy.getManager(IConfigManager.class);
        ChatConfig chatConfig = configManager.getChatConfig();
        // The webcam request/accept phrases go out unstyled: receivers compare them verbatim.
        if (!text.equals(chatConfig.getPrivatecamRequestMessage())
                && !text.equals(chatConfig.getPrivatecamAcceptMessage())) {
            text = ChatContentUtils.getContentEncode(text, configManager.getTextSettingConfig());
        }

        BMOutMsgText outMsg = isPublic ? new BMOutMsgPubText() : new BMOutMsgPriText();
        outMsg.setP1MyUid(getMySequence());
        outMsg.setP2TargetUid(targetId);
        outMsg.setP3Content(text);
        Message message = new Message(outMsg);

        LogUtils.d(TAG, "Send text message to " + targetId + ", public: " + isPublic);
        sendRequest(outMsg);
        lastTextSentTime = now;
        addMessage(message, isPublic, targetId);
    }

    @Override
    public void sendImageFileMessage(int targetId, int backId, String localFilePath, boolean isPublic) throws IllegalMessagePropertyException {
        sendFileMessage(targetId, BMMessage.IMAGE_FILE_TYPE, 0, backId, localFilePath, isPublic);
    }

    @Override
    public void sendVoiceFileMessage(int targetId, int length, String localFilePath, boolean isPublic) throws IllegalMessagePropertyException {
        sendFileMessage(targetId, BMMessage.VOICE_FILE_TYPE, length, 0, localFilePath, isPublic);
    }

    @Override
    public void sendVideoFileMessage(int targetId, String localFilePath, boolean isPublic) throws IllegalMessagePropertyException {
        sendFileMessage(targetId, BMMessage.VIDEO_FILE_TYPE, getVideoDuration(localFilePath), 0, localFilePath, isPublic);
    }

    /**
     * Builds the 146/147 message, shows it, then uploads the file; Message.uploadFile sends the
     * TCP message once the upload returns its token.
     */
    private void sendFileMessage(int targetId, int fileType, int duration, int param1, String localFilePath, boolean isPub) throws IllegalMessagePropertyException {
        BMOutMsgFile outMsg = isPub ? new BMOutMsgPubFile() : new BMOutMsgPriFile();
        outMsg.setP1MyUidInRoom(getMySequence());
        outMsg.setP2TargetUidInRoom(targetId);
        outMsg.setP3MessageType(fileType);
        outMsg.setP5MessageDuration(duration);
        outMsg.setP6Parameter1(param1);
        outMsg.setP7Parameter2(++fileMsgSeq);
        outMsg.setP8FileName(new File(localFilePath).getName());
        Message message = new Message(outMsg, localFilePath);

        LogUtils.d(TAG, "Send file message %s to %d, public: %b", localFilePath, targetId, isPub);
        addMessage(message, isPub, targetId);
        message.uploadFile();
    }

    /**
     * Length of a recorded video in seconds, 0 if it cannot be read.
     */
    private int getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return millis == null ? 0 : (int) (Long.parseLong(millis) / 1000);
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "Cannot read video duration: " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                LogUtils.w(TAG, e.getMessage());
            }
        }
    }

    @Override
    public int getPubUnreadCount() {
        return pubUnreadCount;
    }

    @Override
    public int getPriUnreadCount() {
        // The per-user counts live on the User objects; users who left no longer count.
        int count = 0;
        IUserManager userManager = ManagerProxy.getManager(IUserManager.class);
        for (int i = 0; i < priMessages.size(); i++) {
            User user = userManager.getUserMsg(priMessages.keyAt(i));
            if (user != null) {
                count += user.getUnreadCount();
            }
        }
        return count;
    }

    @Override
    public ArrayList<Message> getMessage(int targetId) {
        return targetId == 0 ? pubMessages : getPriThread(targetId);
    }

    @Override
    public void clearCache() {
        pubMessages.clear();
        priMessages.clear();
        pubUnreadCount = 0;
        pubTargetId = 0;
        priTargetId = 0;
    }

    /**
     * Resets the public unread count; the argument is not used (the only caller passes 0).
     */
    @Override
    public void setPubUnreadCount(int tagetId) {
        pubUnreadCount = 0;
    }

    @Override
    public void clearPriMsgCntOfUser(User user) {
        user.setUnreadCount(0);
    }

    @Override
    public void cancelFileHttpRequest(Message message) {
        LogUtils.d(TAG, "Cancel file transfer: " + message);
        HttpManager.cancel(message.request);
        message.setHttpStatusCode(Message.HTTP_STATUS_CODE_CANCEL);
        // Cancelling drops the request's handlers, so the row is told here that the transfer ended.
        EventCenter.notifyEvent(IMessageProgressEvent.class, 4102, message);
    }

    @Override
    protected void onReceive(int order, BMInMsg msg) {
        switch (order) {
            case Order.BMO_PUBTEXT:
            case Order.BMO_PRITEXT:
            case Order.BMO_ENABLEVPM:
            case Order.BMO_PUB_FILE:
            case Order.BMO_PRI_FILE:
                break;
            default:
                return;
        }

        int fromUid = msg.P1.content;
        // My own messages are already shown from the outgoing copy, so a server echo is dropped.
        if (fromUid == getMySequence()) {
            return;
        }
        // Messages from a user blocked in the operator menu are not shown.
        User sender = ManagerProxy.getManager(IUserManager.class).getUserMsg(fromUid);
        if (sender != null && sender.isBlock()) {
            LogUtils.d(TAG, "Drop message %d from blocked user %d.", order, fromUid);
            return;
        }

        try {
            switch (order) {
                case Order.BMO_PUBTEXT:
                    addMessage(new Message((BMInMsgPubText) msg), true, fromUid);
                    break;

                case Order.BMO_PRITEXT:
                    addMessage(new Message((BMInMsgPriText) msg), false, fromUid);
                    break;

                case Order.BMO_ENABLEVPM:
                    LogUtils.d(TAG, "Receive VPM invitation from " + fromUid);
                    addMessage(new Message((BMInMsgEnableVPM) msg), false, fromUid);
                    break;

                case Order.BMO_PUB_FILE:
                case Order.BMO_PRI_FILE:
                    onReceiveFile((BMInMsgFile) msg);
                    break;
            }
        } catch (IllegalMessagePropertyException e) {
            LogUtils.w(TAG, "Drop message " + order + ": " + e.getMessage());
        }
    }

    private void onReceiveFile(BMInMsgFile fileMsg) throws IllegalMessagePropertyException {
        // The time prefix keeps files of the same name apart; HttpManager would otherwise take an
        // existing file as already downloaded.
        String fileName = System.currentTimeMillis() + "_" + fileMsg.getFileName();
        String localPath = fileMsg.getMsgType() == BMMessage.VOICE_FILE_TYPE
                ? FileUtils.getVoiceFilePath() + fileName
                : FileUtils.getImageFilePath(fileName);
        final Message message = new Message(fileMsg, localPath);

        LogUtils.d(TAG, "Receive file message to " + localPath);
        // Started on the main thread, whose looper runs the download's callbacks (this socket
        // thread never returns to its own), and before the row is shown, so it shows the transfer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                message.downloadFile();
            }
        });
        addMessage(message, fileMsg.isPub(), fileMsg.getSendUid());
    }

    /**
     * Stores a message in the public history or in the private thread with peerId, counts it as
     * unread if another user sent it, and notifies 80 or 8211.
     */
    private void addMessage(final Message message, final boolean isPub, final int peerId) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                boolean fromOther = message.getFromUid() != getMySequence();
                if (isPub) {
                    pubMessages.add(message);
                    if (fromOther) {
                        pubUnreadCount++;
                    }
                    EventCenter.notifyEvent(IMessageEvent.class, 80, message);
                } else {
                    getPriThread(peerId).add(message);
                    User peer = ManagerProxy.getManager(IUserManager.class).getUserMsg(peerId);
                    if (fromOther && peer != null) {
                        peer.setUnreadCount(peer.getUnreadCount() + 1);
                    }
                    EventCenter.notifyEvent(IMessageEvent.class, 8211, message);
                }
            }
        });
    }

    /**
     * Runs job on the main thread: at once if this is it, else as its next step. A message is
     * stored and announced in that one step, so a screen that copies the history as it resumes
     * does not list the message twice.
     */
    private static void onMainThread(Runnable job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.run();
        } else {
            new Handler(Looper.getMainLooper()).post(job);
        }
    }

    private ArrayList<Message> getPriThread(int userId) {
        ArrayList<Message> thread = priMessages.get(userId);
        if (thread == null) {
            thread = new ArrayList<>();
            priMessages.put(userId, thread);
        }
        return thread;
    }

    private int getMySequence() {
        return ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
    }
}
