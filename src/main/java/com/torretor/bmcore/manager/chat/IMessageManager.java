package com.torretor.bmcore.manager.chat;

import com.torretor.bmcore.manager.IManager;
import com.torretor.bmcore.model.BMClientException;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.user.User;

import java.util.ArrayList;

public interface IMessageManager extends IManager {

    public static final int MESSAGE_SENT_SUCC = 0;
    public static final int MESSAGE_SENT_FAIL_FREQ = 1;

    public static class IllegalMessagePropertyException extends BMClientException {
        public IllegalMessagePropertyException(String errDetail) {
            super(errDetail);
        }
    }

    /**
     * Only sendTextMessage declares this; file sends declare just IllegalMessagePropertyException.
     */
    public static class FrequentlySendMessageException extends BMClientException {
        public FrequentlySendMessageException(String errDetail) {
            super(errDetail);
        }
    }

    /**
     * isPublic picks which of two targets is read, public or private; setTargetId writes the same
     * one.
     */
    public int getTargetId(boolean isPublic);

    /**
     * Set target id under specific mode.
     * @param targetId
     */
    public void setTargetId(int targetId, boolean isPublic);

    /**
     * Depute operation message.
     * @param message
     */
    public void dispatchOPMessage(Message message);

    /**
     * Send text message.
     * @param text
     * @param isPublic
     * @throws IllegalMessagePropertyException  Thrown when the message is illegal.
     */
    public void sendTextMessage(int targetId, String text, boolean isPublic) throws IllegalMessagePropertyException, FrequentlySendMessageException;

    /**
     * Send image message.
     */
    public void sendImageFileMessage(int targetId, int backId, String localFilePath, boolean isPublic) throws IllegalMessagePropertyException;

    /**
     * Voice sends take a length with the file path, where image sends take a backId and video
     * sends neither.
     */
    public void sendVoiceFileMessage(int targetId, int length, String localFilePath, boolean isPublic) throws IllegalMessagePropertyException;

    public void sendVideoFileMessage(int targetId, String localFilePath, boolean isPublic) throws IllegalMessagePropertyException;

    /**
     * Get the unread public message count.
     * @return unread public message count
     */
    public int getPubUnreadCount();

    /**
     * Get the unread private message count.
     * @return unread private message count
     */
    public int getPriUnreadCount();

    /**
     * Get messages
     * @return The specific message list for display.
     */
    public ArrayList<Message> getMessage(int targetId );

    /**
     * Clear the cache buffer.
     */
    public void clearCache();

    /**
     * Reset unread pub message count.
     * @param tagetId
     */
    public void setPubUnreadCount(int tagetId);

    /**
     * Clear unread private message count of a specific user.
     * @param user
     */
    public void clearPriMsgCntOfUser(User user);

    public void cancelFileHttpRequest(Message message);
}
