/*
 * Keeps the client's chat room state: it asks the server for room lists, enters and leaves rooms,
 * and reacts to server messages about rooms. Requests go out through sendRequest, and replies come
 * back through onReceive, which fills the CacheLayer (room list, current room, in-room flag and
 * sequence number) and posts numbered events to EventCenter. A room switch spans several calls:
 * the target is held in enteringRoom and a quit is requested; when the quit completes, quitRoom or
 * onQuitRoom clears the room state and sends the enter request. enteringRoom is cleared only when
 * the pre-enter reply arrives. While in a room, a heartbeat task on the main looper runs every 29
 * seconds, and leaving a room with no pending target ends in a logout.
 */
package com.torretor.bmcore.manager.room;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.login.LoginManager;
import com.torretor.bmcore.manager.translation.ITranslationManager;
import com.torretor.bmcore.manager.translation.TranslationManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPCateCast;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPKick;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPMoveUser;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPRoomLock;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPSetTopic;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPShowMeeting;
import com.torretor.bmcore.protocol.message.in.BMInMsgPreEnterRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsgQuitRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsgRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsgRoomlist;
import com.torretor.bmcore.protocol.message.out.BMOutMsgChangeLocation;
import com.torretor.bmcore.protocol.message.out.BMOutMsgEnterRoom;
import com.torretor.bmcore.protocol.message.out.BMOutMsgHeartBeat;
import com.torretor.bmcore.protocol.message.out.BMOutMsgQuitRoom;
import com.torretor.bmcore.protocol.message.out.BMOutMsgRoomlist;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 聊天管理类，主要管理聊天室列表的获取、进入和退出聊天室
 */
public class ChatRoomManager extends BaseManager implements IChatRoomManager {

    private static final String TAG = ChatRoomManager.class.getSimpleName();

    // 心跳包发送时间间隔
    private static final int HEART_BEAT_INTERVAL = 29 * 1000;

    /**
     * Each constant is a privilege bit position of the kind hasPrivilege takes as privilegeBit;
     * positions 13 and 26 to 29 have no constant here.
     */
    public static final int PRIVILEGE_MIC_BIT = 0;
    public static final int PRIVILEGE_CAM_BIT = 1;
    public static final int PRIVILEGE_CHANGENICK_BIT = 2;
    public static final int PRIVILEGE_CHANGEICON_BIT = 3;
    public static final int PRIVILEGE_DISABLEREAD_BIT = 4;
    public static final int PRIVILEGE_DISABLETALK_BIT = 5;
    public static final int PRIVILEGE_DISABLEWRITE_BIT = 6;
    public static final int PRIVILEGE_KICK_BIT = 7;
    public static final int PRIVILEGE_RECOVER_BIT = 8;
    public static final int PRIVILEGE_OPVPM_BIT = 9;
    public static final int PRIVILEGE_CHANGELEVEL_BIT = 10;
    public static final int PRIVILEGE_LOCKROOM_BIT = 11;
    public static final int PRIVILEGE_CHANGEROOMTOPIC_BIT = 12;
    public static final int PRIVILEGE_CHANGETROOMPROP_BIT = 14;
    public static final int PRIVILEGE_BAN7DAY_BIT = 15;
    public static final int PRIVILEGE_BANFOREVER_BIT = 16;
    public static final int PRIVILEGE_BAN1HOUR_BIT = 17;
    public static final int PRIVILEGE_BAN1DAY_BIT = 18;
    public static final int PRIVILEGE_INTERCEPT_BIT = 19;
    public static final int PRIVILEGE_OFFLINEBAN_BIT = 20;
    public static final int PRIVILEGE_CHANGECOLOR_BIT = 21;
    public static final int PRIVILEGE_SHOWINFO_BIT = 22;
    public static final int PRIVILEGE_SHOWSELF_BIT = 23;
    public static final int PRIVILEGE_MOVEUSER_BIT = 24;
    public static final int PRIVILEGE_CASTCATE_BIT = 25;
    public static final int PRIVILEGE_SHOWLOCATION_BIT = 30;


    /**
     * Used only to number heartbeat log lines; init resets it to 0.
     */
    private int heartBeatCount;
    /**
     * Each run sends one heartbeat and then reschedules itself. It checks isInRoom first, so once
     * the in-room flag is cleared the chain stops at its next run even if its callback was not
     * removed.
     */
    private Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            if (isInRoom()) {
                BMOutMsgHeartBeat msgHeartbeat = new BMOutMsgHeartBeat();
                sendRequest(msgHeartbeat);
                LogUtils.i(TAG, "send heartbeat " + heartBeatCount++);
                // Rescheduling happens only inside the in-room branch, so a run outside a room
                // ends the chain.
                heartHandler.postDelayed(this, HEART_BEAT_INTERVAL);
            }
        }
    };

    /**
     * Room to enter once the current one is left. requestEnterRoom sets it while in a room, and so
     * does a move-user message. It is cleared by the pre-enter reply and by uninit. While it is
     * non-null, a quit leads to re-entry instead of logout.
     */
    private ChatRoom enteringRoom = null;

    /**
     * 聊天室缓存管理类，管理聊天室列表、顺序号以及记录是否在房间内等
     */
    private CacheLayer cacheLayer = new CacheLayer();

    /**
     * 负责定时发送心跳包的 Handler
     */
    private Handler heartHandler = new Handler(Looper.getMainLooper());

    @Override
    public void init() {
        // The base class runs first, then cacheLayer.init creates the room array that
        // saveChatRoomMsg writes into, so init must come before any room message is received.
        super.init();
        cacheLayer.init();
        heartBeatCount = 0;
    }

    @Override
    public void uninit() {
        super.uninit();
        cacheLayer.uninit();
        enteringRoom = null;
        // Drops a pending heartbeat so the task does not run after teardown.
        heartHandler.removeCallbacks(heartBeatTask);
    }

    @Override
    public ChatRoom getChatRoom(int chatRoomID) {
        // Returns null for a room id that no room message has cached.
        return cacheLayer.getChatRoom(chatRoomID);
    }

    @Override
    public void requestRoomList() {
        String[] cateIDs = ManagerProxy.getManager
                (IConfigManager.class).getChatConfig().getChainedCateID();

        // When chained category ids are configured, one list request is sent per category;
        // otherwise a single request uses the configured category id.
        if(cateIDs != null && cateIDs.length > 0)
        {
            for (String cateId: cateIDs)
            {
                BMOutMsgRoomlist msgRoomlist = new BMOutMsgRoomlist();
                // The ids are strings, so a non-numeric id throws NumberFormatException here.
                msgRoomlist.setP1CateId(Integer.parseInt(cateId));
                sendRequest(msgRoomlist);
            }
        }
        else
        {
            BMOutMsgRoomlist msgRoomlist = new BMOutMsgRoomlist();
            msgRoomlist.setP1CateId(ManagerProxy.getManager
                    (IConfigManager.class).getChatConfig().getCateID());
            sendRequest(msgRoomlist);
        }
    }

    @Override
    public void requestEnterRoom(ChatRoom chatRoom) {

        // A null room is logged and ignored.
        if (chatRoom == null) {
            LogUtils.w(TAG, "return for chatRoom is null");
            return;
        }

        // A different room is remembered, and the enter request is sent only once the quit
        // completes. The current room (re-entered after a re-login on a new connection) is left
        // locally at once and entered again.
        if (isInRoom()) {
            LogUtils.i(TAG, "isInRoom: " + getCurrentRoomId() + "; enter: " + chatRoom);

            // Set before either branch because quitRoom and onQuitRoom read it to decide between
            // re-entering and logging out.
            enteringRoom = chatRoom;
            if (chatRoom.getRoomId() != getCurrentRoomId()) {
                requestQuitRoom("");
            } else {
                // quitRoom(0) clears the local state and, since enteringRoom is set, calls this
                // method again, which now takes the not-in-room branch; no quit message goes to
                // the server.
                quitRoom(0);
            }
        } else {
            LogUtils.i(TAG, "enter Room: " + chatRoom);

            BMOutMsgEnterRoom msgEnterRoom = new BMOutMsgEnterRoom();
            msgEnterRoom.setP2IsSupportVideo(chatRoom.isSupportVideo());
            msgEnterRoom.setP3DeviceType(3);    // android的deviceType为3

            if (chatRoom.isLocked()) {
                // A locked room is requested by its negated id with the stored password, e.g. room
                // 1234 is sent as -1234; an unlocked room is sent as its own id with an empty
                // password.
                msgEnterRoom.setP1Roomid(-chatRoom.getRoomId());
                msgEnterRoom.setP4RoomPasswd(chatRoom.lockedPassword);
            } else {
                msgEnterRoom.setP1Roomid(chatRoom.getRoomId());
                msgEnterRoom.setP4RoomPasswd("");
            }
            sendRequest(msgEnterRoom);
        }
    }

    @Override
    public void requestQuitRoom(String leaveMessage) {
        BMOutMsgQuitRoom msgQuitRoom = new BMOutMsgQuitRoom();
        // The sequence number identifies this client in the room; it is 0 once the room state has
        // been cleared.
        msgQuitRoom.setMyUidInRoom(getSequenceInRoom());
        msgQuitRoom.setLeaveMessage(leaveMessage);
        sendRequest(msgQuitRoom);
    }

    @Override
    public void quitRoom(int type) {
        // Leaves the room locally only; type is used only in the log line and the logout reason.
        LogUtils.d(TAG, "Quiting room because error: " + type);

        // State is cleared before requestEnterRoom so that isInRoom() is false there and an enter
        // request is sent rather than another quit.
        cacheLayer.clearRoomStatus();
        ManagerProxy.getManager(IMessageManager.class)
                .clearCache();
        ManagerProxy.getManager(IUserManager.class).clearCache();
        ManagerProxy.getManager(IVoiceManager.class).clearCache();

        heartHandler.removeCallbacks(heartBeatTask);

        if (enteringRoom != null) {
            // 通知主界面刷新，然后发送进房间请求
            EventCenter.notifyEvent(IChatRoomEvent.class,
                    8210);
            requestEnterRoom(enteringRoom);
            LogUtils.d(TAG, "Enter another room.");
        } else {
            // The logout reason is the translated prefix followed by the type, e.g. type 5 gives
            // the translation of "Logout because error: " followed by "5".
            TranslationManager translationManager = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
            ManagerProxy.getManager(ILoginManager.class)
                    .logout(translationManager.translate("Logout because error: ") + type);
        }
    }

    @Override
    public int getSequenceInRoom() {
        // 0 when not in a room.
        return cacheLayer.getRoomSequence();
    }

    @Override
    public int getCurrentRoomId() {
        // 0 when there is no current room.
        return cacheLayer.getCurrentRoomId();
    }

    @Override
    public List<ChatRoom> getChatRoomList() {
        // Builds a new list on each call.
        return cacheLayer.getChatRoomList();
    }

    @Override
    public boolean isInRoom() {
        return cacheLayer.getInRoomStatus();
    }

    @Override
    public ChatRoom getCurrentChatRoom() {
        return cacheLayer.getCurrentChatRoom();
    }

    @Override
    public boolean hasPrivilege(User user, int privilegeBit) {
        ChatRoom currentChatRoom = getCurrentChatRoom();
        // The user's level range must equal the current room id or the negated category id, e.g.
        // in room 1234 of category 5 a level range of 1234 or -5 matches. On a match, the answer
        // comes from the chat config's privilege bit, not from the user. A current room is
        // required.
        if(user.getLevelRange() == currentChatRoom.getRoomId() ||
                user.getLevelRange() == -currentChatRoom.getCateId()){
            return ManagerProxy.getManager(IConfigManager.class)
                    .getChatConfig().hasPrivilege(privilegeBit);
        }else{
            return false;
        }
    }

    @Override
    public void sendLocationUpdate() {
        // Cast to LoginManager to reach the location and place name getters.
        LoginManager loginManager = (LoginManager) ManagerProxy.getManager(ILoginManager.class);
        if (loginManager.getLocation() != null) {
            BMOutMsgChangeLocation outMsgChangeLocation = new BMOutMsgChangeLocation();
            // Locale.US keeps a dot as the decimal mark on any device locale, which matters
            // because the fields are comma-separated. Coordinates keep two decimals, e.g. latitude
            // 31.2304 becomes "31.23".
            String location = String.format(Locale.US, "%s,%s,%s,%.2f,%.2f", loginManager.getCountryName(),
                    loginManager.getAdminAreaName(), loginManager.getCityName(),
                    loginManager.getLocation().getLatitude(), loginManager.getLocation().getLongitude());
            outMsgChangeLocation.setP1MyUidInRoom(getSequenceInRoom());
            outMsgChangeLocation.setP3Location(location);
            sendRequest(outMsgChangeLocation);
        }
    }

    @Override
    public void onReceive(int order, BMInMsg msg) {
        // Fetched once, for the operator message texts built below.
        TranslationManager translationManager = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
        // The checks are separate ifs rather than else-ifs, and each message type is handled by
        // its own block.
        if (msg instanceof BMInMsgRoom) {
            // Each room message is cached by room id, replacing any older entry, and announced
            // with event 258.
            ChatRoom room = new ChatRoom((BMInMsgRoom) msg);
            cacheLayer.saveChatRoomMsg(room);
            EventCenter.notifyEvent(IChatRoomListEvent.class,
                    258, room);
        }
        if (msg instanceof BMInMsgRoomlist) {
            // Event 257 carries no payload; listeners read the cached list.
            EventCenter.notifyEvent(IChatRoomListEvent.class,
                    257);
        }
        if (msg instanceof BMInMsgPreEnterRoom) {
            // A pending switch is finished, so a later quit will log out unless a new target is
            // set.
            enteringRoom = null;

            // 成功进入房间
            BMInMsgPreEnterRoom msgPreEnterRoom = (BMInMsgPreEnterRoom) msg;
            // P2 carries this client's sequence number, used by quit and location requests and to
            // match quit, kick and move messages to this client.
            cacheLayer.setRoomSequence(msgPreEnterRoom.P2.content);
            cacheLayer.saveInRoomStatus(true);
            ChatRoom chatRoom = new ChatRoom(msgPreEnterRoom);
            cacheLayer.setCurrentChatRoom(chatRoom);
            // The first heartbeat goes out 29 seconds after entry.
            heartHandler.postDelayed(heartBeatTask, HEART_BEAT_INTERVAL);

            EventCenter.notifyEvent(IChatRoomEvent.class,
                    8208, chatRoom);
        }

        if (msg instanceof BMInMsgQuitRoom) {
            // Quit messages for other users' sequence numbers are ignored here.
            if (msg.P1.content == getSequenceInRoom()) {
                // 自己退出房间
                onQuitRoom(msg);
            }
        }

        if (msg instanceof BMInMsgError) {
            // 这些错误码表示进入房间失败
            switch (msg.P1.content){
                case ErrorCode.BMO_ERROR_MAXCLIENT:
                case ErrorCode.BMO_ERROR_NOROOM:
                case ErrorCode.BMO_ERROR_KICKED:
                case ErrorCode.BMO_ERROR_ENTERLEVELSMALL:
                case ErrorCode.BMO_ERROR_ROOMLOCK:
                case ErrorCode.BMO_ERROR_ROOMWPW:
                    EventCenter.notifyEvent(IChatRoomEvent.class,
                            8209, msg);
                    break;
                default:
                    break;
            }
        }

        if (msg instanceof BMInMsgOPMoveUser) {
            BMInMsgOPMoveUser msgOPMoveUser = (BMInMsgOPMoveUser) msg;

            IChatRoomManager chatRoomManager =
                    ManagerProxy.getManager(IChatRoomManager.class);

            // A target room that is not in the cached list is entered by its id alone.
            ChatRoom chatRoomToMove = chatRoomManager.getChatRoom(msgOPMoveUser.P4.content);
            if (chatRoomToMove == null) {
                BMInMsgRoom roomMsg = new BMInMsgRoom();
                roomMsg.P1 = msgOPMoveUser.P4;
                chatRoomToMove = new ChatRoom(roomMsg);
            }

            // P3 carries the moved user's sequence number; only a move of this client takes
            // effect. The target room is entered once the server confirms the quit, through
            // onQuitRoom.
            if (ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom() ==
                    msgOPMoveUser.P3.content) {
                enteringRoom = chatRoomToMove;
                requestQuitRoom("");
            }
        }

        if (msg instanceof BMInMsgOPKick) {
            BMInMsgOPKick msgOPKick = (BMInMsgOPKick) msg;

            ManagerProxy.getManager(IUserManager.class).getUserMsg(msgOPKick.P3.content);

            // P3 carries the kicked user's sequence number. When it is this client, onQuitRoom
            // logs out with the kick reason unless enteringRoom is set.
            if (msgOPKick.P3.content == ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom()) {
                // 被踢出房间
                onQuitRoom(msg);
            }
        }

        if (msg instanceof BMInMsgOPRoomLock) {
            BMInMsgOPRoomLock msgOPRoomLock = (BMInMsgOPRoomLock) msg;

            // P2 carries the operator's sequence number, looked up for the nick in the notice.
            User user = ManagerProxy.getManager(IUserManager.class).getUserMsg(msg.P2.content);

            String text;
            ChatRoom chatRoom = getCurrentChatRoom();
            // A non-empty P4 means the room was locked; null or empty means unlocked.
            if (msgOPRoomLock.P4.content != null &&
                    msgOPRoomLock.P4.content.length() > 0) {
                text = user.getNick()
                        + translationManager.translate(" locked the room.");
                chatRoom.setLocked(true);
            } else {
                text = user.getNick()
                        + translationManager.translate(" unlocked the room.");
                chatRoom.setLocked(false);
            }

            // A dispatch failure is only logged; the lock state has already been changed.
            try {
                ManagerProxy.getManager(IMessageManager.class)
                        .dispatchOPMessage(new Message(text));
            } catch (IMessageManager.IllegalMessagePropertyException e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        if (msg instanceof BMInMsgOPSetTopic) {
            BMInMsgOPSetTopic msgOPSetTopic = (BMInMsgOPSetTopic) msg;

            User user = ManagerProxy.getManager(IUserManager.class).getUserMsg(msg.P2.content);

            String text;
            ChatRoom chatRoom = getCurrentChatRoom();
            String oldRoomTopic = chatRoom.getRoomTopic();
            // The topic is stored before the comparison, so the notice reads the new value.
            chatRoom.setRoomTopic(msgOPSetTopic.P4.content);
            // An unchanged topic means the message changed other room properties, so the notice
            // shows the property description.
            if(chatRoom.getRoomTopic().equals(oldRoomTopic)){
                text = user.getNick()
                        + translationManager.translate(" has set the room to ")
                        + chatRoom.getRoomPropDescription();
            }else {
                text = user.getNick()
                        + translationManager.translate(" has set the room topic to ")
                        + chatRoom.getRoomTopic();
            }
            try {
                ManagerProxy.getManager(IMessageManager.class)
                        .dispatchOPMessage(new Message(text));
            } catch (IMessageManager.IllegalMessagePropertyException e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        if (msg instanceof BMInMsgOPCateCast) {
            // Sent as 1 (start) or 0 (stop), as requestCateCast sends it.
            getCurrentChatRoom().setCateCasting(((BMInMsgOPCateCast) msg).P4.content != 0);
        }

        if (msg instanceof BMInMsgOPShowMeeting) {
            BMInMsgOPShowMeeting msgOPShowMeeting = (BMInMsgOPShowMeeting) msg;

            User user = ManagerProxy.getManager(IUserManager.class).getUserMsg(msg.P2.content);

            String text;
            ChatRoom chatRoom = getCurrentChatRoom();
            // A non-zero P4 means meeting mode; zero means free mode.
            if (msgOPShowMeeting.P4.content != 0) {
                text = user.getNick()
                        + translationManager.translate(" has set room cam to meeting mode.");
                chatRoom.setVideoMeeting(true);
            } else {
                text = user.getNick()
                        + translationManager.translate(" has set room cam to free mode.");
                chatRoom.setVideoMeeting(false);
            }
            try {
                ManagerProxy.getManager(IMessageManager.class)
                        .dispatchOPMessage(new Message(text));
            } catch (IMessageManager.IllegalMessagePropertyException e) {
                LogUtils.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the same cleanup as quitRoom, for a quit or kick received from the server, and picks
     * the logout reason from the message type.
     */
    private void onQuitRoom(BMInMsg msg) {
        LogUtils.d(TAG, "Quiting room with remote message: " + msg.order);

        // Clearing comes before requestEnterRoom so that call sees the client as out of the room
        // and sends an enter request.
        cacheLayer.clearRoomStatus();
        ManagerProxy.getManager(IMessageManager.class)
                .clearCache();
        ManagerProxy.getManager(IUserManager.class).clearCache();
        ManagerProxy.getManager(IVoiceManager.class).clearCache();

        heartHandler.removeCallbacks(heartBeatTask);

        if (enteringRoom != null) {
            // 通知主界面刷新，然后发送进房间请求
            EventCenter.notifyEvent(IChatRoomEvent.class,
                    8210);
            requestEnterRoom(enteringRoom);
            LogUtils.d(TAG, "Enter another room.");
        } else {
            TranslationManager translationManager = (TranslationManager) ManagerProxy.getManager(ITranslationManager.class);
            // 根据退出原因注销并提示用户
            if (msg instanceof BMInMsgOPKick) {
                LogUtils.i(TAG, "Logout because receiving BMInMsgOPKick.");
                ManagerProxy.getManager(ILoginManager.class)
                        .logout(translationManager.translate("You are kicked out by Admin."));
            } else if (msg instanceof BMInMsgError) {
                LogUtils.i(TAG, "Logout because receiving error.");
                String reason = translationManager.translate("You are disconnected for unknown reason.");
                // Only BMO_ERROR_DISCONNECTED gets the idle reason; any other error code keeps the
                // generic reason.
                if (msg.P1.content == ErrorCode.BMO_ERROR_DISCONNECTED) {
                    reason = translationManager.translate("You are disconnected for long time idle.");
                }
                ManagerProxy.getManager(ILoginManager.class)
                        .logout(reason);
            } else {
                // Reached for a confirmed quit of this client.
                LogUtils.i(TAG, "Logout normally.");
                ManagerProxy.getManager(ILoginManager.class)
                        .logout(translationManager.translate("Logout successfully."));
            }
        }
    }

    /**
     * 管理与聊天室相关的缓存信息，如是否在房间内、房间内列表、顺序号等
     */
    class CacheLayer {

        /**
         * Read by the heartbeat task and by requestEnterRoom to choose between entering and
         * quitting.
         */
        private boolean isInRoom;

        /**
         * Set from the pre-enter reply; 0 outside a room.
         */
        private int roomSequence;

        /**
         * Rooms keyed by room id. It is null before init and after uninit, so getChatRoom,
         * saveChatRoomMsg and getChatRoomList need init to have run.
         */
        private SparseArray<ChatRoom> chatRoomSparseArray;

        /**
         * Built from the pre-enter reply; null outside a room.
         */
        private ChatRoom currentChatRoom;

        public CacheLayer() {
            isInRoom = false;
        }

        public void init() {
            chatRoomSparseArray = new SparseArray<ChatRoom>();
        }

        public ChatRoom getChatRoom(int chatRoomID) {
            return chatRoomSparseArray.get(chatRoomID);
        }

        public void uninit() {
            // The null check lets uninit run more than once.
            if (chatRoomSparseArray != null) {
                chatRoomSparseArray.clear();
                chatRoomSparseArray = null;
            }

            isInRoom = false;
        }

        /**
         * 清除有关房间内状态的信息，如是否在房间内、房间内所属的顺序号等
         */
        public void clearRoomStatus() {
            // Only the in-room state is reset; the cached room list is kept for the next entry.
            isInRoom = false;
            roomSequence = 0;
            currentChatRoom = null;
        }

        public void saveChatRoomMsg(ChatRoom chatRoom) {
            // A room id already present has its entry replaced.
            chatRoomSparseArray.put(chatRoom.getRoomId(), chatRoom);
        }

        public SparseArray<ChatRoom> getChatRoomSparseArray() {
            return chatRoomSparseArray;
        }

        public List<ChatRoom> getChatRoomList() {
            List<ChatRoom> chatRoomList = new ArrayList<ChatRoom>();
            // SparseArray keeps its keys in ascending order, so the list comes out sorted by room
            // id.
            for (int i = 0; i < chatRoomSparseArray.size(); i++) {
                int key = chatRoomSparseArray.keyAt(i);
                chatRoomList.add(chatRoomSparseArray.get(key));
            }
            return chatRoomList;
        }

        public int getRoomSequence() {
            return roomSequence;
        }

        public void setRoomSequence(int roomSequence) {
            this.roomSequence = roomSequence;
        }

        public int getCurrentRoomId() {
            if (currentChatRoom != null) {
                return currentChatRoom.getRoomId();
            }
            return 0;
        }

        public void setCurrentChatRoom(ChatRoom currentChatRoom) {
            this.currentChatRoom = currentChatRoom;
        }

        public ChatRoom getCurrentChatRoom() {
            return currentChatRoom;
        }

        public void saveInRoomStatus(boolean status) {
            isInRoom = status;
        }

        public boolean getInRoomStatus() {
            return isInRoom;
        }
    }
}
