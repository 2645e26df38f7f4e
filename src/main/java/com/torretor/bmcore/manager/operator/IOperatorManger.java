/*
 * Declares the operator actions a client can ask the server for: per-user restrictions and mic
 * control addressed by user id, room-wide switches passed as flags or text, and a user move whose
 * room and user are given in two separate calls.
 */
package com.torretor.bmcore.manager.operator;

import com.torretor.bmcore.manager.IManager;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.User;

public interface IOperatorManger extends IManager{
    void sendOPKick(int userId, String reason);

    void sendOPGetMic(int userId);

    void sendOPPutMic(int userId);

    void sendOPSetNick(int userId, String newName);

    void sendOPQueryInfo(int userId);

    void sendOPNoText(int userId);

    void sendOPNoReqText(int userId);

    void sendOPNoVoice(int userId);

    void sendOPNoReqVoice(int userId);

    void sendOPClearNO(int userId);

    void setRoomLock(String pass);

    void requestInterceptPriText(boolean enable);

    void requestChangeRoomTopic(String roomTopic);

    void requestPubText(boolean enable);

    void requestPriText(boolean enable);

    void requestPubVideo(boolean enable);

    void requestAutoGetMic(boolean enable);

    void requestVideoMeeting(boolean enable);

    void requestCateCast(boolean enable);

    /**
     * Both move overloads return a boolean; the implementation returns true only when the call
     * completes a room and user pair and the move message has been sent.
     */
    boolean requestMoveUser(ChatRoom roomToMove);

    boolean requestMoveUser(User userToMove);
}
