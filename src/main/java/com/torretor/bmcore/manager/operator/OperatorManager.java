/*
 * Turns operator actions into outgoing protocol messages and turns incoming operator notices into
 * readable chat lines. Every outgoing call builds one message, stamps it with this client's
 * sequence in the current room from the chat room manager and hands it to sendRequest from the
 * base class. Several room switches travel as a rewritten room topic that the current ChatRoom
 * computes. A user move is assembled over two calls that share the roomToMove and userToMove
 * fields. onReceive handles only operator-order messages, resolves user ids to nicks through the
 * user manager, and passes the resulting text to the message manager.
 */
package com.torretor.bmcore.manager.operator;

import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPClearNo;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPGetMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPNoReqText;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPNoReqVoice;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPNoText;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPNoVoice;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPPutMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPQueryInfo;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPCateCast;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPClearNo;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPGetMic;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPInterceptText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPKick;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPMoveUser;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPNoReqText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPNoReqVoice;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPNoText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPNoVoice;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPPutMic;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPQueryInfo;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPRoomLock;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPSetName;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPSetTopic;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPShowMeeting;

public class OperatorManager extends BaseManager implements IOperatorManger {
    /**
     * Display names by level index, starting with Guest at 0; the run of empty strings between
     * Police and the two invisible ranks means a lookup at those indices yields an empty name,
     * while an index past the end throws.
     */
    public static final String[] levelNames = {"Guest", "Female Member", "Male Member", "Female Super Member",
            "Male Super Member", "Female Operator", "Male Operator", "Female Admin", "Male Admin",
            "Female Silver Admin", "Male Silver Admin", "Female Golden Admin", "Male Golden Admin", "Female Boss",
            "Male Boss", "Queen", "King", "Police", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "Invisible Police", "Invisible Admin"};
    private static final String TAG = "OperatorManager";
    /**
     * Pending room half of a user move, set by requestMoveUser(ChatRoom) and cleared once a move
     * message has been sent.
     */
    private ChatRoom roomToMove;
    /**
     * Pending user half of a user move, set by requestMoveUser(User) and cleared together with
     * roomToMove after sending.
     */
    private User userToMove;

    @Override
    public void sendOPKick(int userId, String reason) {
        // P2 in every outgoing message here is this client's sequence in the current room, read
        // fresh on each call, so it follows a room change without being cached in this class; a
        // kick also carries the reason text as P4.
        BMOutMsgOPKick msgOPKick = new BMOutMsgOPKick();
        msgOPKick.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPKick.setP3TargetUid(userId);
        msgOPKick.setP4Reason(reason);
        sendRequest(msgOPKick);
    }

    @Override
    public void sendOPGetMic(int userId) {
        // Mic pass, mic take, query and the four restriction calls share one shape: sender
        // sequence in P2, target id in P3, nothing else.
        BMOutMsgOPGetMic msgOPGetMic = new BMOutMsgOPGetMic();
        msgOPGetMic.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPGetMic.setP3TargetUid(userId);
        sendRequest(msgOPGetMic);
    }

    @Override
    public void sendOPPutMic(int userId) {
        BMOutMsgOPPutMic msgOPPutMic = new BMOutMsgOPPutMic();
        msgOPPutMic.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPPutMic.setP3TargetUid(userId);
        sendRequest(msgOPPutMic);
    }

    @Override
    public void sendOPSetNick(int userId, String newName) {
        // Unlike the restriction calls, this one also carries the new nickname as P4.
        BMOutMsgOPSetName msgOPSetName = new BMOutMsgOPSetName();
        msgOPSetName.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetName.setP3TargetUid(userId);
        msgOPSetName.setP4NewNickname(newName);
        sendRequest(msgOPSetName);
    }

    @Override
    public void sendOPQueryInfo(int userId) {
        BMOutMsgOPQueryInfo msgOPQueryInfo = new BMOutMsgOPQueryInfo();
        msgOPQueryInfo.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPQueryInfo.setP3TargetUid(userId);
        sendRequest(msgOPQueryInfo);
    }

    @Override
    public void sendOPNoText(int userId) {
        BMOutMsgOPNoText msgOPNoText = new BMOutMsgOPNoText();
        msgOPNoText.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPNoText.setP3TargetUid(userId);
        sendRequest(msgOPNoText);
    }

    @Override
    public void sendOPNoReqText(int userId) {
        BMOutMsgOPNoReqText msgOPNoReqText = new BMOutMsgOPNoReqText();
        msgOPNoReqText.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPNoReqText.setP3TargetUid(userId);
        sendRequest(msgOPNoReqText);
    }

    @Override
    public void sendOPNoVoice(int userId) {
        BMOutMsgOPNoVoice msgOPNoVoice = new BMOutMsgOPNoVoice();
        msgOPNoVoice.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPNoVoice.setP3TargetUid(userId);
        sendRequest(msgOPNoVoice);
    }

    @Override
    public void sendOPNoReqVoice(int userId) {
        BMOutMsgOPNoReqVoice msgOPNoReqVoice = new BMOutMsgOPNoReqVoice();
        msgOPNoReqVoice.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPNoReqVoice.setP3TargetUid(userId);
        sendRequest(msgOPNoReqVoice);
    }

    @Override
    public void sendOPClearNO(int userId) {
        BMOutMsgOPClearNo msgOPClearNo = new BMOutMsgOPClearNo();
        msgOPClearNo.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPClearNo.setP3TargetUid(userId);
        sendRequest(msgOPClearNo);
    }

    @Override
    public void setRoomLock(String pass) {
        // Room-wide commands put this client's sequence in both P2 and P3 since there is no
        // separate target; the password is passed through as given.
        BMOutMsgOPRoomLock msgOPRoomLock = new BMOutMsgOPRoomLock();
        msgOPRoomLock.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPRoomLock.setP3MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPRoomLock.setP4Password(pass);
        sendRequest(msgOPRoomLock);
    }

    @Override
    public void requestInterceptPriText(boolean enable) {
        BMOutMsgOPInterceptText msgOPInterceptText = new BMOutMsgOPInterceptText();
        msgOPInterceptText.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        // The boolean goes on the wire as 1 or 0.
        msgOPInterceptText.setP4IsIntercept(enable ? 1 : 0);
        // The local flag is set right after sending; getCurrentChatRoom must return a room here,
        // otherwise the call throws after the message has already gone out.
        sendRequest(msgOPInterceptText);
        // No reply comes for 112/26, so the room keeps the state as sent.
        ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().setIntercepted(enable);
    }

    @Override
    public void requestChangeRoomTopic(String roomTopic) {
        BMOutMsgOPSetTopic msgOPSetTopic = new BMOutMsgOPSetTopic();
        msgOPSetTopic.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP3MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        // The room builds the outgoing topic from the given text via getNewRoomTopic, the same
        // route the four switches below use, so topic text and those switches share one message
        // type.
        msgOPSetTopic.setP4Topic(ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().getNewRoomTopic(roomTopic));
        sendRequest(msgOPSetTopic);
    }

    @Override
    public void requestPubText(boolean enable) {
        // Public text is switched by sending a SetTopic message whose topic the current room
        // rebuilds with this flag applied; requestPriText, requestPubVideo and requestAutoGetMic
        // follow the same pattern with their own builders.
        BMOutMsgOPSetTopic msgOPSetTopic = new BMOutMsgOPSetTopic();
        msgOPSetTopic.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP3MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP4Topic(ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().getNewRoomTopicWithPubText(enable));
        sendRequest(msgOPSetTopic);
    }

    @Override
    public void requestPriText(boolean enable) {
        BMOutMsgOPSetTopic msgOPSetTopic = new BMOutMsgOPSetTopic();
        msgOPSetTopic.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP3MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP4Topic(ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().getNewRoomTopicWithPriText(enable));
        sendRequest(msgOPSetTopic);
    }

    @Override
    public void requestPubVideo(boolean enable) {
        BMOutMsgOPSetTopic msgOPSetTopic = new BMOutMsgOPSetTopic();
        msgOPSetTopic.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP3MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP4Topic(ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().getNewRoomTopicWithPubVideo(enable));
        sendRequest(msgOPSetTopic);
    }

    @Override
    public void requestAutoGetMic(boolean enable) {
        BMOutMsgOPSetTopic msgOPSetTopic = new BMOutMsgOPSetTopic();
        msgOPSetTopic.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP3MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPSetTopic.setP4Topic(ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().getNewRoomTopicWithAutoGetMic(enable));
        sendRequest(msgOPSetTopic);
    }

    @Override
    public void requestVideoMeeting(boolean enable) {
        // Video meeting has its own message type instead of the topic route, with the flag as 1 or
        // 0 in P4 and this client's sequence in both P2 and P3.
        BMOutMsgOPShowMeeting msgOPShowMeeting = new BMOutMsgOPShowMeeting();
        msgOPShowMeeting.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPShowMeeting.setP3MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPShowMeeting.setP4IsMeeting(enable ? 1 : 0);
        sendRequest(msgOPShowMeeting);
    }

    @Override
    public void requestCateCast(boolean enable) {
        // Unlike the meeting switch, only P2 is set here; P3 is not set by this method.
        BMOutMsgOPCateCast msgOPCateCast = new BMOutMsgOPCateCast();
        msgOPCateCast.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPCateCast.setP4IsCast(enable ? 1 : 0);
        sendRequest(msgOPCateCast);
    }

    @Override
    public boolean requestMoveUser(ChatRoom room) {
        // Stores the room first, then sends only if a user is already pending; for example
        // requestMoveUser(room) alone returns false and keeps the room, and a later
        // requestMoveUser(user) sends the move and returns true. Calling this twice before a user
        // arrives keeps only the second room.
        roomToMove = room;
        if (userToMove != null) {
            sendMoveUserMsg();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean requestMoveUser(User user) {
        // Mirror of the room overload: the user is stored and the move goes out only when a room
        // is already pending.
        userToMove = user;
        if (roomToMove != null) {
            sendMoveUserMsg();
            return true;
        } else {
            return false;
        }
    }

    private void sendMoveUserMsg() {
        // When either half is missing the method returns before clearing anything, so the half
        // already stored survives.
        if (roomToMove == null || userToMove == null) {
            return;
        }
        BMOutMsgOPMoveUser msgOPMoveUser = new BMOutMsgOPMoveUser();
        msgOPMoveUser.setP2MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
        msgOPMoveUser.setP3TargetUid(userToMove.getUserId());
        msgOPMoveUser.setP4ToRoomId(roomToMove.getRoomId());
        sendRequest(msgOPMoveUser);
        // Both fields are cleared after sending so the next move needs a fresh room and user;
        // otherwise a leftover half would trigger another move as soon as only the other half is
        // given.
        roomToMove = null;
        userToMove = null;
    }

    /**
     * Throws UserNotFoundException for an id the user manager does not know; onReceive relies on
     * its catch to drop the notice in that case.
     */
    private String getUserNick(int id) throws IUserManager.UserNotFoundException {
        return ManagerProxy.getManager(IUserManager.class).getUser(id).getNick();
    }

    private void dispatchMessage(Message message) {
        // All operator notices go to the message manager through dispatchOPMessage as plain-text
        // Message objects.
        ManagerProxy.getManager(IMessageManager.class).dispatchOPMessage(message);
    }

    @Override
    protected void onReceive(int protocolId, BMInMsg msg) {
        TranslationManager translationManager = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        // Only messages of the operator order are handled; any other protocol id reaching this
        // method does nothing.
        if (protocolId == Order.BMO_OP) {
            ManagerProxy.getManager(IUserManager.class).getUserMsg(msg.P2.content);
            ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
            String nick, opNick, text;
            // The try covers the whole switch, so any exception from a lookup or a cast ends
            // handling of this message without dispatching anything.
            try {
                // P1 selects the operator sub-command and msg is cast to its matching incoming
                // type; P2 holds the operator's id and P3 the affected user's id, as the texts
                // below use them.
                switch (msg.P1.content) {
                    case Order.BMO_OP_GETMIC://get mic
                        BMInMsgOPGetMic msgOPGetMic = (BMInMsgOPGetMic) msg;
                        // Both nicks are looked up before any text is built, so if either id is
                        // unknown nothing is dispatched for this notice.
                        opNick = getUserNick(msgOPGetMic.P2.content);
                        nick = getUserNick(msgOPGetMic.P3.content);
                        text = "Admin " + opNick + " passed the mic to " + nick;
                        dispatchMessage(new Message(text));
                        break;
                    case Order.BMO_OP_NOVOICE://voice out disabled
                        BMInMsgOPNoVoice msgOPNoVoice = (BMInMsgOPNoVoice) msg;
                        nick = getUserNick(msgOPNoVoice.P3.content);
                        opNick = getUserNick(msgOPNoVoice.P2.content);
                        text = nick + " was voice out disabled by " + opNick;
                        dispatchMessage(new Message(text));
                        break;
                    case Order.BMO_OP_NOREQVOICE://voice in disabled
                        BMInMsgOPNoReqVoice msgOPNoReqVoice = (BMInMsgOPNoReqVoice) msg;
                        nick = getUserNick(msgOPNoReqVoice.P3.content);
                        opNick = getUserNick(msgOPNoReqVoice.P2.content);
                        text = nick + " was voice in disabled by " + opNick;
                        dispatchMessage(new Message(text));
                        break;
                    case Order.BMO_OP_NOTEXT://text out disabled
                        BMInMsgOPNoText msgOPNoText = (BMInMsgOPNoText) msg;
                        nick = getUserNick(msgOPNoText.P3.content);
                        opNick = getUserNick(msgOPNoText.P2.content);
                        text = nick + " was text out disabled by " + opNick;
                        dispatchMessage(new Message(text));
                        break;
                    case Order.BMO_OP_NOREQTEXT://text in disabled
                        BMInMsgOPNoReqText msgOPNoReqText = (BMInMsgOPNoReqText) msg;
                        nick = getUserNick(msgOPNoReqText.P3.content);
                        opNick = getUserNick(msgOPNoReqText.P2.content);
                        text = nick + " was text in disabled by " + opNick;
                        dispatchMessage(new Message(text));
                        break;
                    case Order.BMO_OP_CLEARNO://restrictions cleared
                        BMInMsgOPClearNo msgOPClearNo = (BMInMsgOPClearNo) msg;
                        nick = getUserNick(msgOPClearNo.P3.content);
                        opNick = getUserNick(msgOPClearNo.P2.content);
                        text = nick + " was recovered by " + opNick;
                        dispatchMessage(new Message(text));
                        break;
                    case Order.BMO_OP_QUERYINFO://query ugid and ip
                        BMInMsgOPQueryInfo msgOPQueryInfo = (BMInMsgOPQueryInfo) msg;
                        nick = getUserNick(msgOPQueryInfo.P3.content);
                        // Only the target is resolved here; P4 and P5 are appended directly, not
                        // through their content fields, so the text holds their string forms.
                        text = nick + " Info:  IP=" + msgOPQueryInfo.P4 + "; Ugid=" + msgOPQueryInfo.P5;
                        dispatchMessage(new Message(text));
                        break;
                    // default sits before the PUTMIC case, but Java matches cases by value, so it
                    // runs only for sub-commands with no case and PUTMIC is still handled.
                    default:
                        break;
                    case Order.BMO_OP_PUTMIC://put mic
                        BMInMsgOPPutMic msgOPPutMic = (BMInMsgOPPutMic) msg;
                        opNick = getUserNick(msgOPPutMic.P2.content);
                        nick = getUserNick(msgOPPutMic.P3.content);
                        text = "Admin " + opNick + " took the mic to " + nick;
                        dispatchMessage(new Message(text));
                        break;

                }
            } catch (Exception e) {
                // unknown users are ignored
            }
        }
    }
}
