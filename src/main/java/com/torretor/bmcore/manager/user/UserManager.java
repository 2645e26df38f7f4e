/*
 * Keeps a per-room cache of users up to date from incoming server messages and turns many of those
 * messages into room notices. Most incoming messages reach onReceive, which updates the inner
 * CacheLayer and then, for some types, builds a translated line and hands it to the message
 * manager as an OP message. CacheLayer owns the only user map and raises IUserEvent notifications
 * whenever it changes a user. The rest of the manager reads users through getUser, getUserMsg and
 * getMe. Own identity comes from the chat room manager's sequence in the room, so that manager
 * must be ready before getMe is used.
 */
package com.torretor.bmcore.manager.user;

import android.location.Location;
import android.util.SparseArray;

import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.operator.OperatorManager;
import com.torretor.bmcore.manager.room.ChatRoomManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.IUserEvent;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgChangeLocation;
import com.torretor.bmcore.protocol.message.in.BMInMsgChangeNick;
import com.torretor.bmcore.protocol.message.in.BMInMsgChangeUserDef;
import com.torretor.bmcore.protocol.message.in.BMInMsgChangeVideoSupported;
import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.bmcore.protocol.message.in.BMInMsgGetMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgNewUser;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPKick;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPMoveUser;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPSetDefData;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPSetLevel;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPSetName;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPSetUserDef;
import com.torretor.bmcore.protocol.message.in.BMInMsgPutMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgQuitRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsgQuitVPM;
import com.torretor.bmcore.protocol.message.in.BMInMsgUser;
import com.torretor.bmcore.protocol.message.in.BMInMsgVPM;
import com.torretor.bmcore.protocol.message.out.BMOutMsgVPM;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用户管理
 */
public class UserManager extends BaseManager implements IUserManager {

    private final static String TAG = "UserManager";

    /**
     * Holds every known user keyed by user id. It is built in the constructor, but its map only
     * exists after init.
     */
    private CacheLayer cacheLayer;

    /**
     * The cache object is created here, but it stays unusable until init allocates its map.
     */
    public UserManager() {
        cacheLayer = new CacheLayer();
    }

    /**
     * Base setup runs first, then a fresh empty user map is created, so any cached users are
     * dropped on each init.
     */
    @Override
    public void init() {
        super.init();
        cacheLayer.init();
    }

    /**
     * Clears the cached users after base teardown but keeps the map object, so the cache still
     * answers with empty results afterwards.
     */
    @Override
    public void uninit() {
        super.uninit();
        cacheLayer.uninit();
    }

    /**
     * Returns a new list of the cached users whose canDisplay is true, sorted by User's natural
     * order. The list is empty before init.
     */
    @Override
    public List<User> getDisplayedUserList() {
        return cacheLayer.getDisplayedUserList();
    }

    /**
     * Returns the cached users whose chat state is CHAT_STATUS_MIC, in map key order.
     */
    @Override
    public List<User> getTalkingUser() {
        return cacheLayer.getTalkingUser();
    }

    /**
     * Gives null for an unknown id, where getUser throws instead.
     */
    @Override
    public User getUserMsg(int userId) {
        return cacheLayer.getUser(userId);
    }

    /**
     * Same lookup as getUserMsg, but a missing user becomes UserNotFoundException so callers can
     * group several lookups in one try block.
     */
    @Override
    public User getUser(int userId) throws UserNotFoundException {
        User user = cacheLayer.getUser(userId);
        if (user == null) {
            throw new UserNotFoundException("User " + userId + "not found.");
        }
        return user;
    }

    /**
     * Looks up the local user by the sequence number the chat room manager holds for this client.
     * If that id is not cached, the checked exception is wrapped in a RuntimeException, so callers
     * get an unchecked failure.
     */
    @Override
    public User getMe() {
        ChatRoomManager roomManager = (ChatRoomManager) ManagerProxy.getManager(IChatRoomManager.class);
        User me;
        try {
            me = getUser(roomManager.getSequenceInRoom());
        } catch (UserNotFoundException e) {
            throw new RuntimeException(e);
        }
        return me;
    }

    /**
     * Empties the map through uninit. The map object survives, so later saveUserMsg calls work
     * without another init.
     */
    @Override
    public void clearCache() {
        cacheLayer.uninit();
    }

    /**
     * Updates the cached nick and then raises event 4114 with the user read back from the cache
     * after the change.
     */
    private void changeNick(int userId, String newNick) {
        cacheLayer.changeUserNick(userId, newNick);
        EventCenter.notifyEvent(IUserEvent.class, 4114, cacheLayer.getUser(userId));
    }

    private void changeIcon(int userId, int icon) {
        // changeUserDefined raises 4115 with the user.
        cacheLayer.changeUserDefined(userId, icon);
    }

    private void changeDefData(int userId, String defData) {
        // changeUserData raises 4115 with the user.
        cacheLayer.changeUserData(userId, defData);
    }

    /**
     * Answers a VPM request by sending a VPM message that pairs this client's sequence in the room
     * (P1) with the requesting user (P2).
     */
    @Override
    public void acceptVpmRequest(int requestUserId) {
        IChatRoomManager chatRoomManager = ManagerProxy
                .getManager(IChatRoomManager.class);

        BMOutMsgVPM outMessage = new BMOutMsgVPM();
        outMessage.setP1MyUid(chatRoomManager.getSequenceInRoom());
        outMessage.setP2TargetUid(requestUserId);
        sendRequest(outMessage);
    }

    /**
     * Each block below tests the message type on its own rather than through else-if, so the order
     * of the blocks is the order of handling. A failure inside one block is caught only where that
     * block has its own try. The translation manager is fetched once and used by every block that
     * builds a notice.
     */
    @Override
    protected void onReceive(int cmd, BMInMsg inMessage) {
        TranslationManager translationManager = (TranslationManager) ManagerProxy
                .getManager(ITranslationManager.class);

        // A full user record replaces any cached entry with the same id and raises event 4112.
        if (inMessage instanceof BMInMsgUser) {
            BMInMsgUser inMsgUsr = (BMInMsgUser) inMessage;
            User user = new User(inMsgUsr);
            cacheLayer.saveUserMsg(user);
            EventCenter.notifyEvent(IUserEvent.class, 4112,
                    user);
        }

        // A newly entered user is cached and event 4113 is raised before the enter notice is
        // built, so getMe and later lookups already see the user.
        if (inMessage instanceof BMInMsgNewUser) {
            BMInMsgNewUser inMsgNewUsr = (BMInMsgNewUser) inMessage;
            User user = new User(inMsgNewUsr);
            cacheLayer.saveUserMsg(user);
            EventCenter.notifyEvent(IUserEvent.class, 4113,
                    user);

            IUserManager userManager = ManagerProxy
                    .getManager(IUserManager.class);
            // getMe throws an unchecked exception if the local user is not cached yet, which would
            // abort the rest of this handler.
            User me = userManager.getMe();
            int mylevel = me.getLevel();
            IConfigManager configManager = ManagerProxy
                    .getManager(IConfigManager.class);
            int maxDisplayLevel = configManager.getChatConfig().getMaxDisplayLevel();
            // levelSeparator is the larger of my level and the configured max display level and is
            // only logged. For example, my level 3 with max 5 gives 5, and my level 7 gives 7.
            int levelSeparator = mylevel <= maxDisplayLevel ? maxDisplayLevel : mylevel;
            LogUtils.i(TAG, "A user with level " + user.getDisplayLevel() + " entered.");
            LogUtils.i(TAG, "Current max display level is " + levelSeparator);
            // Users that cannot be displayed are cached silently, with no notice.
            if (user.canDisplay()) {

                // Default notice: nick followed by the translated " entered."
                String enterMsg = user.getNick()
                        + translationManager.translate(" entered.");

                // location format: at least five comma separated fields, latitude and longitude at index 3 and 4
                String[] locationParts = user.getLocation().split(",");
                if (user != getMe()
                        && locationParts.length >= 5
                        && ManagerProxy.getManager(IChatRoomManager.class).
                        hasPrivilege(getMe(), ChatRoomManager.PRIVILEGE_SHOWLOCATION_BIT)) {
                    ILoginManager loginManager = ManagerProxy.getManager(ILoginManager.class);
                    // My own position comes from the login manager and may be null, which selects
                    // the shorter notice below.
                    Location myLocation = loginManager.getLocation();
                    Location hisLocation = null;
                    // Fields 3 and 4 are parsed as latitude and longitude. If either fails to
                    // parse, hisLocation stays null and the notice falls back to the form without
                    // a distance.
                    try {
                        double latitude = Double.parseDouble(locationParts[3].trim());
                        double longitude = Double.parseDouble(locationParts[4].trim());
                        hisLocation = new Location("gps");
                        hisLocation.setLatitude(latitude);
                        hisLocation.setLongitude(longitude);
                    } catch (NumberFormatException e) {
                        LogUtils.w(TAG, e.getMessage());
                    }
                    // With both positions known, the notice shows fields 0 to 2 of the location,
                    // then the distance from distance(), then the translated "km away from you."
                    if (myLocation != null && hisLocation != null) {
                        enterMsg = user.getNick() + translationManager.translate(" entered from ")
                                + locationParts[0] + "," + locationParts[1] + "," + locationParts[2]
                                + "," + distance(myLocation, hisLocation)
                                + translationManager.translate("km away from you.");
                    } else {
                        // Without a distance, the notice lists location fields 0 to 2 and ends
                        // with a period.
                        enterMsg = user.getNick() + translationManager.translate(" entered from ")
                                + locationParts[0] + "," + locationParts[1] + "," + locationParts[2]
                                + ".";
                    }
                }


                // A message the message manager rejects as having illegal properties is only
                // logged, and the user stays cached.
                try {
                    IMessageManager msgMgr = ManagerProxy
                            .getManager(IMessageManager.class);
                    msgMgr.dispatchOPMessage(new Message(enterMsg));
                } catch (IMessageManager.IllegalMessagePropertyException e) {
                    LogUtils.w(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // P1 carries the user id and P3 the new nick. changeNick updates the cache and raises
        // 4114.
        if (inMessage instanceof BMInMsgChangeNick) {
            BMInMsgChangeNick msgChnick = (BMInMsgChangeNick) inMessage;
            int userId = msgChnick.P1.content;
            String nick = msgChnick.P3.content;
            changeNick(userId, nick);
        }

        // P1 is the user id and P2 the new userDefined1 value. The cache raises 4115 only when the
        // user is known.
        if (inMessage instanceof BMInMsgChangeUserDef) {
            BMInMsgChangeUserDef inMsgChDef = (BMInMsgChangeUserDef) inMessage;
            cacheLayer.changeUserDefined(inMsgChDef.P1.content, inMsgChDef.P2.content);
        }

        // P1 is the user id and P3 the new location string, stored on the cached user without any
        // event.
        if (inMessage instanceof BMInMsgChangeLocation) {
            BMInMsgChangeLocation inMsgChangeLocation = (BMInMsgChangeLocation) inMessage;
            cacheLayer.changeUserLocation(inMsgChangeLocation.P1.content,
                    inMsgChangeLocation.P3.content);
        }

        // Moves the mic: the new holder gets CHAT_STATUS_MIC and the releasing user gets
        // CHAT_STATUS_NONE. Each change that finds its user raises event 65556.
        if (inMessage instanceof BMInMsgGetMic) {
            LogUtils.d(TAG, "Receive BMInMsgGetMic message.");
            BMInMsgGetMic inMsgGM = (BMInMsgGetMic) inMessage;
            int microphoneHolderId = inMsgGM.getP1GetMicUserId();
            int relUserId = inMsgGM.getP2RelMicUserId();

            cacheLayer.changeUserChatStatus(microphoneHolderId, User.CHAT_STATUS_MIC);
            cacheLayer.changeUserChatStatus(relUserId, User.CHAT_STATUS_NONE);
            // The "is talking" notice is built after the status change. A missing holder or a
            // rejected message is logged, and the status changes stay in place.
            try {
                User user = ManagerProxy.getManager(IUserManager.class).getUser(microphoneHolderId);
                String newContent = user.getNick() + translationManager.translate(" is talking");
                IMessageManager msgMgr = ManagerProxy
                        .getManager(IMessageManager.class);
                msgMgr.dispatchOPMessage(new Message(newContent));
            } catch (Exception e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // Clears the releasing user's chat state, then posts the translated "released the mic"
        // notice. Failures of the notice are only logged.
        if (inMessage instanceof BMInMsgPutMic) {
            LogUtils.d(TAG, "Receive BMInMsgPutMic message.");
            BMInMsgPutMic inMsgPM = (BMInMsgPutMic) inMessage;
            int relUserId = inMsgPM.getP1RelUserId();

            cacheLayer.changeUserChatStatus(relUserId, User.CHAT_STATUS_NONE);
            try {
                User user = ManagerProxy.getManager(IUserManager.class).getUser(relUserId);
                String newContent = user.getNick() + translationManager.translate(" released the mic");
                IMessageManager msgMgr = ManagerProxy
                        .getManager(IMessageManager.class);
                msgMgr.dispatchOPMessage(new Message(newContent));
            } catch (Exception e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // Links two users in a VPM pair. Both lookups happen before any change, so if either user
        // is missing nothing is modified.
        if (inMessage instanceof BMInMsgVPM) {
            LogUtils.d(TAG, "Receive BMInMsgVPM message.");

            try {
                BMInMsgVPM vpmMessage = (BMInMsgVPM) inMessage;
                User u1 = ManagerProxy.getManager(IUserManager.class).getUser(vpmMessage.P1.content);
                User u2 = ManagerProxy.getManager(IUserManager.class).getUser(vpmMessage.P2.content);
                // Each side records the other's id, then both states become CHAT_STATUS_VPM,
                // raising 65556 twice.
                u1.setVpmOtherId(vpmMessage.P2.content);
                u2.setVpmOtherId(vpmMessage.P1.content);
                cacheLayer.changeUserChatStatus(vpmMessage.P1.content, User.CHAT_STATUS_VPM);
                cacheLayer.changeUserChatStatus(vpmMessage.P2.content, User.CHAT_STATUS_VPM);
            } catch (UserNotFoundException e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // Ends a VPM pair from the quitting user's side and clears the partner found through that
        // user's stored partner id.
        if (inMessage instanceof BMInMsgQuitVPM) {
            LogUtils.d(TAG, "Receive BMInMsgQuitVPM message.");
            BMInMsgQuitVPM quitVpmMessage = (BMInMsgQuitVPM) inMessage;
            User u1 = null;
            // otherId stays 0 if the quitting user is not cached, so the second lookup then asks
            // for id 0.
            int otherId = 0;
            try {
                u1 = ManagerProxy.getManager(IUserManager.class).getUser(
                        quitVpmMessage.P1.content);
                // The partner id must be read before it is reset to 0 below, or the partner could
                // not be found.
                otherId = u1.getVpmOtherId();
                cacheLayer.changeUserChatStatus(quitVpmMessage.P1.content, User.CHAT_STATUS_NONE);
                u1.setVpmOtherId(0);
            } catch (UserNotFoundException e) {
                LogUtils.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            // The partner is cleared in a separate try, so a missing quitting user does not block
            // it and the reverse also holds.
            try {
                User u2 = ManagerProxy.getManager(IUserManager.class)
                        .getUser(otherId);
                cacheLayer.changeUserChatStatus(otherId, User.CHAT_STATUS_NONE);
                u2.setVpmOtherId(0);
            } catch (UserNotFoundException e) {
                LogUtils.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // P1 is the user id and P2 the video support value. The cache raises 4117 only when the
        // value actually changes.
        if (inMessage instanceof BMInMsgChangeVideoSupported) {
            LogUtils.d(TAG, "Receive BMInMsgChangeVideoSupported message.");
            BMInMsgChangeVideoSupported changeVideoSupportedMsg = (BMInMsgChangeVideoSupported) inMessage;
            int supportVideo = changeVideoSupportedMsg.P2.content;
            cacheLayer.changeUserVideoStatus(changeVideoSupportedMsg.P1.content, supportVideo);
        }

        // Handled only when the quitting user is cached, since the notice needs the nick.
        if (inMessage instanceof BMInMsgQuitRoom && cacheLayer.getUser(inMessage.P1.content) != null) {
            LogUtils.d(TAG, "Receive BMInMsgQuitRoom message.");
            BMInMsgQuitRoom inMsgQR = (BMInMsgQuitRoom) inMessage;
            User user = cacheLayer.getUser(inMessage.P1.content);
            String defaultMsg = user.getNick()
                    + translationManager.translate(" left without saying anything.");

            // A non-empty P3 replaces the default notice with the translated "left with a word: "
            // followed by that text.
            if (inMsgQR.P3.content.length() > 0) {
                defaultMsg = user.getNick() + translationManager.translate(" left with a word: ")
                        + inMsgQR.P3.content;
            }
            quitRoom(inMsgQR.P1.content, defaultMsg);
        }

        // The move notice reads operator, moved user and target room. P2 is the operator, P3 the
        // moved user and P4 the room id. Nothing in the cache changes.
        if (inMessage instanceof BMInMsgOPMoveUser) {
            LogUtils.d(TAG, "Receive BMInMsgOPMoveUser message.");
            BMInMsgOPMoveUser moveMessage = (BMInMsgOPMoveUser) inMessage;
            final String OP_MOVE_PROMPT = " has been moved to ";
            User op = ManagerProxy.getManager(IUserManager.class).getUserMsg(
                    moveMessage.P2.content);
            User moveUser = ManagerProxy.getManager(IUserManager.class).getUserMsg(
                    moveMessage.P3.content);
            // When the chat room manager has no room for the id, the raw room id is shown instead
            // of a name.
            ChatRoom newRoom = ManagerProxy.getManager(IChatRoomManager.class).getChatRoom(
                    moveMessage.P4.content);
            String msg = moveUser.getNick()
                    + translationManager.translate(OP_MOVE_PROMPT)
                    + (newRoom != null ? newRoom.getRoomName() : String.valueOf(moveMessage.P4.content))
                    + translationManager.translate(" by ") + op.getNick();
            try {
                IMessageManager msgMgr = ManagerProxy
                        .getManager(IMessageManager.class);
                msgMgr.dispatchOPMessage(new Message(msg));
            } catch (IMessageManager.IllegalMessagePropertyException e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // For error messages P2 names the affected user and P1 the error code. Only cached users
        // are handled.
        if (inMessage instanceof BMInMsgError) {
            LogUtils.d(TAG, "Receive BMInMsgError message." + " P2:"
                    + inMessage.P2.content);
            User user = cacheLayer.getUser(inMessage.P2.content);
            if (user != null) {
                // Each listed code removes the user with its own notice. Close and socket errors
                // share one text, and bad-data and SHUAPING errors share another. Any other code
                // leaves the user cached.
                switch (((BMInMsgError) inMessage).P1.content) {
                    case ErrorCode.BMO_ERROR_CLOSE:
                    case ErrorCode.BMO_ERROR_SOCKET: {
                        String disconnectMessage = user.getNick() + translationManager.translate(" closed the browser and left.");
                        quitRoom(inMessage.P2.content, disconnectMessage);
                        break;
                    }
                    case ErrorCode.BMO_ERROR_BADDATA:
                    case ErrorCode.BMO_ERROR_SHUAPING: {
                        String kickMsg = user.getNick() + translationManager.translate(" is kicked out from the chat room.");
                        quitRoom(inMessage.P2.content, kickMsg);
                        break;
                    }
                    case ErrorCode.BMO_ERROR_ERROR: {
                        String kickMsg = user.getNick() + translationManager.translate(" is disconnected for performing illegar operation.");
                        quitRoom(inMessage.P2.content, kickMsg);
                        break;
                    }
                    case ErrorCode.BMO_ERROR_DISCONNECTED: {
                        String disconnectMessage = user.getNick()
                                + translationManager.translate(" has disconnected for long time idle.");
                        quitRoom(inMessage.P2.content, disconnectMessage);
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        // Kick notices are handled here only when someone else is kicked. A kick of this client
        // (P3 equal to my sequence) is skipped.
        if (inMessage instanceof BMInMsgOPKick) {
            BMInMsgOPKick inMsgOPKick = (BMInMsgOPKick) inMessage;

            IChatRoomManager chatRoomManager = ManagerProxy
                    .getManager(IChatRoomManager.class);

            if (inMsgOPKick.P3.content != chatRoomManager.getSequenceInRoom()) {
                String consequenceMessage;

                try {
                    // Both operator (P2) and kicked user (P3) must be cached. Otherwise the kick
                    // is only logged and the kicked user stays cached.
                    User op = ManagerProxy.getManager(IUserManager.class).getUser(inMsgOPKick.P2.content);
                    User kickedUser = ManagerProxy.getManager(IUserManager.class).getUser(inMsgOPKick.P3.content);
                    // A non-null, non-empty P4 adds the operator's words to the notice.
                    if (inMsgOPKick.P4.content != null && inMsgOPKick.P4.content.length() > 0) {
                        consequenceMessage = kickedUser.getNick() + translationManager.translate(" is kicked out from the room by ")
                                + op.getNick() + translationManager.translate(" with a word left: ")
                                + inMsgOPKick.P4.content;
                    } else {
                        consequenceMessage = kickedUser.getNick() + translationManager.translate(" is kicked out from the room by ")
                                + op.getNick() + translationManager.translate(" without saying anything.");
                    }
                    quitRoom(inMsgOPKick.P3.content, consequenceMessage);
                } catch (UserNotFoundException e) {
                    LogUtils.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // The rename notice is built from the cached nick before changeNick runs, so it shows the
        // old name. If the notice fails, the nick is not changed.
        if (inMessage instanceof BMInMsgOPSetName) {
            BMInMsgOPSetName op_setname = (BMInMsgOPSetName) inMessage;
            try {
                String msg = getUser(op_setname.P3.content).getNick() + translationManager.translate(" was renamed by ")
                        + getUser(op_setname.P2.content).getNick() + translationManager.translate(" to ")
                        + op_setname.P4;
                ManagerProxy.getManager(IMessageManager.class).dispatchOPMessage(
                        new Message(msg));
                changeNick(op_setname.P3.content, op_setname.P4.content);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // An operator icon change posts its notice first and then sets userDefined1 from P4
        // through changeIcon, which raises 4115. Any exception skips the change.
        if (inMessage instanceof BMInMsgOPSetUserDef) {
            BMInMsgOPSetUserDef setuserdef = (BMInMsgOPSetUserDef) inMessage;
            try {
                String msg = getUser(setuserdef.P3.content).getNick() + translationManager.translate(" was changed icon by ")
                        + getUser(setuserdef.P2.content).getNick();
                ManagerProxy.getManager(IMessageManager.class).dispatchOPMessage(
                        new Message(msg));
                changeIcon(setuserdef.P3.content, setuserdef.P4.content);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // Same order as the icon change, but P4 is a string stored as userDefined2.
        if (inMessage instanceof BMInMsgOPSetDefData) {
            BMInMsgOPSetDefData setUserDef = (BMInMsgOPSetDefData) inMessage;
            try {
                String msg = getUser(setUserDef.P3.content).getNick() + translationManager.translate(" was changed color by ")
                        + getUser(setUserDef.P2.content).getNick();
                ManagerProxy.getManager(IMessageManager.class).dispatchOPMessage(
                        new Message(msg));
                changeDefData(setUserDef.P3.content, setUserDef.P4.content);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        // Posts an upgrade or downgrade notice and then applies the new level. Any exception on
        // the way, including an index outside levelNames, skips setLevel.
        if (inMessage instanceof BMInMsgOPSetLevel) {
            try {
                BMInMsgOPSetLevel bmInMsgOPSetLevel = (BMInMsgOPSetLevel) inMessage;
                User user = getUser(bmInMsgOPSetLevel.getP3TargetUserId());

                // Compared with the level still cached, because setLevel has not run yet. For
                // example, current 2 and new 4 gives "upgraded", while new 2 gives "downgraded".
                String levelModifyWay = bmInMsgOPSetLevel.getP4NewLevel() > user.getLevel() ? "upgraded"
                        : "downgraded";
                String msg = user.getNick() + translationManager.translate(" was ") + translationManager.translate(levelModifyWay)
                        + translationManager.translate(" by ")
                        + getUser(bmInMsgOPSetLevel.P2.content).getNick()
                        + translationManager.translate(" to ")
                        + OperatorManager.levelNames[bmInMsgOPSetLevel.getP4NewLevel()] + ".";
                ManagerProxy.getManager(IMessageManager.class).dispatchOPMessage(
                        new Message(msg));

                // Target id, new level and the P5 privilege description go to setLevel.
                setLevel(bmInMsgOPSetLevel.getP3TargetUserId(),
                        bmInMsgOPSetLevel.getP4NewLevel(),
                        bmInMsgOPSetLevel.getP5Privilege());
            } catch (Exception e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a level change to the cache. For the local user with a non-empty description, it
     * also updates the level range, the temporary group id and the privilege code.
     */
    private void setLevel(int userId, byte newLevel, String ugDesc) throws UserNotFoundException {
        User user = getUser(userId);
        IChatRoomManager chatRoomManager = ManagerProxy
                .getManager(IChatRoomManager.class);
        int sequenceid = chatRoomManager.getSequenceInRoom();

        // changeLevel raises 4118 only when the level differs, and this runs before the local-user
        // branch.
        cacheLayer.changeLevel(userId, newLevel);

        // Only the local user's own level change carries privilege data that is stored locally.
        if (userId == sequenceid && ugDesc != null
                && ugDesc.length() > 0) {

            // The level range is set to the negative category id of the current chat room.
            user.setLevelRange(-chatRoomManager.getCurrentChatRoom().getCateId());
            // Everything from index 50 onward is parsed as an int. A shorter string or a
            // non-number throws here, after the level is already cached.
            user.setTmpUgId(Integer.parseInt(ugDesc.substring(50)));

            // 设置权限码
            IConfigManager configManager = ManagerProxy
                    .getManager(IConfigManager.class);
            // The first 50 characters become the privilege code in the chat config.
            configManager.getChatConfig().setPrivilege(ugDesc.substring(0, 50));
        }
    }

    /**
     * Posts the leave notice for displayable users and then drops the user from the cache. The
     * caller must ensure the user is cached, because the nick is read first.
     */
    private void quitRoom(int userId, String defaultMsg) {
        User user = cacheLayer.getUser(userId);
        LogUtils.d(TAG, "User " + user.getNick() + " quit the room.");
        if (user.canDisplay()) {
            try {
                ManagerProxy.getManager(IMessageManager.class).dispatchOPMessage(
                        new Message(defaultMsg));
            } catch (IMessageManager.IllegalMessagePropertyException e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // removeUser raises event 4119 with the removed user.
        cacheLayer.removeUser(userId);
    }

    /**
     * Great-circle distance in kilometres, rounded to four decimals.
     */
    private double distance(Location position, Location destLocation) {
        // Degrees are turned into radians for the trigonometric functions.
        double startLatitude = position.getLatitude() * Math.PI / 180.0;
        double endLatitude = destLocation.getLatitude() * Math.PI / 180.0;
        double startLongitude = position.getLongitude() * Math.PI / 180.0;
        double endLongitude = destLocation.getLongitude() * Math.PI / 180.0;

        double resultLatitude = startLatitude - endLatitude;
        double resultLongitude = startLongitude - endLongitude;
        // Haversine formula: twice the arcsine of the square root of sin²(Δlat/2) plus
        // cos(lat1)·cos(lat2)·sin²(Δlon/2) gives the central angle in radians.
        double result = 2 * Math.asin(Math.sqrt(Math
                .pow(Math.sin(resultLatitude / 2), 2)
                + Math.cos(startLatitude) * Math.cos(endLatitude)
                * Math.pow(Math.sin(resultLongitude / 2), 2)));
        // Multiplying by 6378.137 converts the angle into kilometres.
        result = result * 6378.137;
        // Rounds to four decimals. For example, 12.345678 becomes 123456.78, then rounds to
        // 123457, giving 12.3457.
        result = Math.round(result * 10000) / 10000.0;
        return result;
    }

    /**
     * Owns the user map and raises the IUserEvent notifications for its changes. Every method that
     * reads userSparseArray without a null check requires init to have run.
     */
    class CacheLayer {
        /**
         * Keyed by user id. Each id maps to at most one User, and a later put replaces the earlier
         * one.
         */
        private SparseArray<User> userSparseArray;
        private SparseArray<ArrayList<User>> userLists;

        /**
         * Replaces any previous map, so earlier entries are discarded rather than cleared.
         */
        public void init() {
            userSparseArray = new SparseArray<>();
        }

        /**
         * The null check lets uninit run before init. After it, the map exists but is empty.
         */
        public void uninit() {
            if (userSparseArray != null) {
                userSparseArray.clear();
            }
        }

        /**
         * A second record with the same id overwrites the first without raising an event.
         */
        public void saveUserMsg(User user) {
            userSparseArray.put(user.getUserId(), user);
        }

        /**
         * The user is read before removal so event 4119 can carry it. An unknown id still raises
         * the event, with null.
         */
        public void removeUser(int userId) {
            User user = userSparseArray.get(userId);
            userSparseArray.remove(userId);
            EventCenter.notifyEvent(IUserEvent.class, 4119,
                    user);
        }

        public User getUser(int userId) {
            return userSparseArray.get(userId);
        }

        /**
         * Unknown ids are ignored and no event is raised. UserManager.changeNick raises 4114
         * itself.
         */
        public void changeUserNick(int userId, String nick) {
            User user = userSparseArray.get(userId);
            if (user != null) {
                user.setNick(nick);
                userSparseArray.put(userId, user);
            }
        }

        /**
         * Returns true and raises 4115 only when the user exists. Otherwise it returns false with
         * no change.
         */
        public boolean changeUserDefined(int userId, int def) {
            User user = userSparseArray.get(userId);
            if (user != null) {
                user.setUserDefined1(def);
                userSparseArray.put(userId, user);
                EventCenter.notifyEvent(IUserEvent.class,
                        4115, user);
                return true;
            }
            return false;
        }

        /**
         * Like changeUserDefined, but sets userDefined2 from a string and also raises 4115.
         */
        public boolean changeUserData(int userId, String s_def) {
            User user = userSparseArray.get(userId);
            if (user != null) {
                user.setUserDefined2(s_def);
                userSparseArray.put(userId, user);
                EventCenter.notifyEvent(IUserEvent.class,
                        4115, user);
                return true;
            }
            return false;
        }

        /**
         * Sets the block flag for a known user. No event is raised and unknown ids are ignored.
         */
        public void changeUserBlock(int userId, boolean isBlock) {
            User user = userSparseArray.get(userId);
            if (user != null) {
                user.setBlock(isBlock);
                userSparseArray.put(userId, user);
            }
        }


        /**
         * Iterates by index and keyAt, so every cached user is checked.
         */
        public List<User> getDisplayedUserList() {
            List<User> list = new ArrayList<User>();
            if (userSparseArray != null) {
                for (int i = 0; i < userSparseArray.size(); i++) {
                    int key = userSparseArray.keyAt(i);
                    User user = userSparseArray.get(key);
                    if (user.canDisplay()) {
                        list.add(user);
                    }
                }
            }
            // Sorting relies on User's natural ordering, so User must be Comparable.
            Collections.sort(list);
            return list;
        }

        /**
         * Unsorted, and empty when no user holds the mic or before init.
         */
        public List<User> getTalkingUser() {
            List<User> list = new ArrayList<User>();
            if (userSparseArray != null) {
                for (int i = 0; i < userSparseArray.size(); i++) {
                    int key = userSparseArray.keyAt(i);
                    User user = userSparseArray.get(key);
                    if (user.getChatState() == User.CHAT_STATUS_MIC) {
                        list.add(user);
                    }
                }
            }
            return list;
        }

        /**
         * Raises 65556 on every call for a known user, even when the state is unchanged.
         */
        public void changeUserChatStatus(int userId, byte status) {
            User user = userSparseArray.get(userId);
            if (user != null) {
                user.setChatState(status);
                userSparseArray.put(userId, user);
                LogUtils.i(TAG, "Event: User" + userId + " changed chat status to " + status);
                EventCenter.notifyEvent(IUserEvent.class,
                        65556, user);
            }
        }

        /**
         * Only a real change of the video value updates the user and raises 4117.
         */
        public void changeUserVideoStatus(int userId, int videoSupportValue) {
            User user = userSparseArray.get(userId);
            if (user != null && user.getSupportVideoState() != videoSupportValue) {
                user.setSupportVideoState(videoSupportValue);
                userSparseArray.put(userId, user);
                LogUtils.i(TAG, "Event: User" + userId + " changed video status to " + videoSupportValue);
                EventCenter.notifyEvent(IUserEvent.class,
                        4117, user);
            }
        }

        /**
         * Stores the raw location string. The user must be cached, and no event is raised.
         */
        public void changeUserLocation(int userId, String location) {
            User user = userSparseArray.get(userId);
            user.setLocation(location);
        }

        /**
         * Raises 4118 only when the user exists and the level actually changes.
         */
        public void changeLevel(int userId, byte level) {
            User user = userSparseArray.get(userId);
            if (user != null && user.getLevel() != level) {
                user.setLevel(level);
                LogUtils.i(TAG, "Event: User" + userId + " changed level to " + level);
                EventCenter.notifyEvent(IUserEvent.class,
                        4118, user);
            }
        }
    }

}
