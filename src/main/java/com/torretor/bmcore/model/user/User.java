package com.torretor.bmcore.model.user;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgNewUser;
import com.torretor.bmcore.protocol.message.in.BMInMsgUser;
import com.torretor.common.util.ColorsUtils;
import com.torretor.common.util.log.LogUtils;

/**
 * Model holding the information of a chat room user.
 */
public class User implements Comparable<User> {

    private static final String TAG = "User";

    /**
     * Normal Status
     */
    public final static byte CHAT_STATUS_NONE = 0;
    /**
     * In any status of rights (including the speaker)
     */
    public final static byte CHAT_STATUS_MIC = 1;
    /**
     * In private status
     */
    public final static byte CHAT_STATUS_VPM = 2;

    // video status
    /**
     * This user's video device is not exist.
     */
    public static final int CAMERA_STATUS_NONE = 0;
    /**
     * This user's video is off.
     */
    public static final int CAMERA_STATUS_OFF = 2;
    /**
     * This user's video is on.
     */
    public static final int CAMERA_STATUS_ON = 3;

    // device type:
    /**
     * This user's device type is mobile
     */
    public static final int DEVICE_TYPE_IPHONE = 1;
    /**
     * This user's device type is pad
     */
    public static final int DEVICE_TYPE_IPAD = 2;
    /**
     * This user's device type is android
     */
    public static final int DEVICE_TYPE_ANDROID = 3;

    /**
     * User ID
     */
    private int userId;

    /**
     * User definition 1
     */
    private int userDefined1;
    /**
     * User Access Group ID
     */
    private int ugId;
    /**
     * Chat Status
     */
    private byte chatState;
    /**
     * Level
     */
    private byte level;
    /**
     * Level difference between User and user
     */
    private int levelRange;
    /**
     * Experience
     */
    private int userEXP;
    /**
     * User Nick Name
     */
    private String nick;
    /**
     * User definition 2
     */
    private String userDefined2;
    /**
     * Client Support for video state.
     *
     * @see #CAMERA_STATUS_NONE
     * @see #CAMERA_STATUS_OFF
     * @see #CAMERA_STATUS_ON
     */
    private int supportVideoState;

    /**
     * Client Identification code type (iphone = 1, ipad = 2)
     *
     * @see #DEVICE_TYPE_IPHONE #DEVICE_TYPE_IPAD
     */
    private int deviceType;


    /**
     * Associated account type
     */
    private byte associatedAccountType;

    /**
     * Related account information
     */
    private String associatedAccount;

    /**
     * 1: restricted account
     */
    private byte isRestrict;

    /**
     * Regional information
     */
    private String location;

    /**
     * Whether the user is blocked
     */
    private boolean isBlock;

    /**
     * Unread messages count from user
     */
    private int unreadCount;

    /**
     * Temporary user access group ID.
     */
    private int tmpUgId;

    /**
     * Record the ID of the user which be in private chat with current user.
     */
    private int vpmOtherId;

    /**
     * Parsed from characters 6-7 of userDefined2; keeps its previous value when those are not
     * digits.
     */
    private int filterIdx;

    /**
     * Display level derived from the level via the chat config.
     */
    private byte displayLevel = -1;

    /**
     * Is video allowed
     */
    private boolean isVideoAllowed;

    /**
     * -1 until setVideoIndex assigns an index.
     */
    private int videoIndex = -1;

    /**
     * User define color
     */
    private int nickColor;
    /**
     * Indicator status
     */
    private String indicatorText;
    /**
     * Indicator fields are only ever overwritten, never cleared, so an indicator of the other form
     * leaves earlier values in place.
     */
    private int indicatorTextColor;
    private String indicatorImage;
    private boolean rainbowEnable;

    private int videoHeight;

    private int videoWidth;

    /**
     * Initialize a User.
     *
     * @param id    the ID of the user.
     * @param nick  the Nick name
     */
    public User(int id, String nick) {
        // deviceType 0 matches no DEVICE_TYPE constant, and displayLevel stays -1 because setLevel
        // is not called.
        this.userId = id;
        this.nick = nick;
        this.deviceType = 0;
    }

    public User(BMInMsg msg) {

    }


    /**
     * 收到用户消息，创建用户
     */
    public User(BMInMsgNewUser msg) {
        userId = msg.P1.content;
        userDefined1 = msg.P2.content;
        ugId = msg.P3.content;
        chatState = msg.P4.content;
        // Must run before setUserDefined2, which chooses the indicator from displayLevel; until
        // this call displayLevel is still -1.
        setLevel(msg.P5.content);
        levelRange = msg.P6.content;
        userEXP = msg.P7.content;
        nick = msg.P8.content;
        setUserDefined2( msg.P9.content);
        supportVideoState = msg.P10.content;
        deviceType = msg.P11.content;
        associatedAccountType = msg.P12.content;
        associatedAccount = msg.P13.content;
        isRestrict = msg.P14.content;
        location = msg.P15.content;
    }

    /**
     * 广播所有用户，创建用户实例
     */
    public User(BMInMsgUser msg) {
        userId = msg.P1.content;
        userDefined1 = msg.P2.content;
        ugId = msg.P3.content;
        chatState = msg.P4.content;
        // Only the broadcast constructor registers a user in mic state as a speaker with the voice
        // manager; the new-user constructor does not.
        if (chatState == CHAT_STATUS_MIC) {
            ManagerProxy.getManager(IVoiceManager.class).addSpeaker(userId);
        }
        // Same order rule as the new-user constructor: the level must be set before userDefined2
        // is parsed.
        setLevel(msg.P5.content);
        setLevelRange(msg.P6.content);
        userEXP = msg.P7.content;
        nick = msg.P8.content;
        setUserDefined2(msg.P9.content);
        supportVideoState = msg.P10.content;
        deviceType = msg.P11.content;
        associatedAccountType = msg.P12.content;
        associatedAccount = msg.P13.content;
        isRestrict = msg.P14.content;
        location = msg.P15.content;
        isBlock = false;
    }

    /**
     * Set the temporary ugId.
     *
     * @param tmpUgId temp userGroup Id.
     */
    public void setTmpUgId(int tmpUgId) {
        this.tmpUgId = tmpUgId;
    }

    /**
     * To determine the user's level should follow the order of chatstate, level, whether a video, nickname
     *
     * @param another the user you want to compare with.
     * @return the comparison result.
     */
    @Override
    public int compareTo(User another) {
        // Sorting keys, each applied only when its option is on in the chat config, which is read
        // again on every comparison: higher chat state, then higher level, then higher video
        // state, then nick. A user with id -1 is placed before any other, ahead of every key.
        if (userId == -1) {
            return another.userId == -1 ? 0 : -1;
        }
        if (another.userId == -1) {
            return 1;
        }
        if (ManagerProxy.getManager(IConfigManager.class).getChatConfig().isUserSortByChatStatus()) {
            if (this.chatState > another.chatState) {
                return -1;
            } else if (this.chatState < another.chatState) {
                return 1;
            }
        }
        if (ManagerProxy.getManager(IConfigManager.class).getChatConfig().isUserSortByLevelStatus()) {
            if (this.level > another.level) {
                return -1;
            } else if (this.level < another.level) {
                return 1;
            }
        }
        if (ManagerProxy.getManager(IConfigManager.class).getChatConfig().isUserSortByCamaraStatus()) {
            // Larger value first: CAMERA_STATUS_ON (3), then OFF (2), then NONE (0).
            if (this.getSupportVideoState() > another.getSupportVideoState()) {
                return -1;
            } else if (this.getSupportVideoState() < another.getSupportVideoState()) {
                return 1;
            }
        }
        // Nick ties are broken in reverse natural order, so "b" sorts before "a".
        return -this.nick.compareTo(another.nick);
    }

    /**
     * Get user ID.
     *
     * @return the user ID.
     */
    public int getUserId() {
        return userId;
    }

    /**
     * Get the temporary ugId.
     *
     * @return the temp ugId.
     */
    public int getTmpUgId() {
        return tmpUgId;
    }

    /**
     * Set User definition 1.
     *
     * @param userDefined1 the user definition 1.
     */
    public void setUserDefined1(int userDefined1) {
        this.userDefined1 = userDefined1;
    }

    /**
     * Get User define color
     *
     * @return
     */
    public int getNickColor() {
        // The current user, matched by identity, always gets the configured me-guest color,
        // whatever nickColor holds. After a logout no user is mine, while the old list may still
        // lay out its rows.
        int mySequence = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
        if (ManagerProxy.getManager(IUserManager.class).getUserMsg(mySequence) == this) {
            return ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMeGuestDisplayColor();
        }

        // 0 means no color was parsed from userDefined2, so black is returned instead.
        if (nickColor != 0) {
            return nickColor;
        }
        return ColorsUtils.getColor("#000000");
    }

    /**
     * get User Indicator Text
     *
     * @return
     */
    public String getIndicatorText() {
        return indicatorText;
    }

    /**
     * get Indicator TextColor
     *
     * @return
     */
    public int getIndicatorTextColor() {
        // 0 means setIndicator parsed no color; black is the fallback.
        if (indicatorTextColor != 0) {
            return indicatorTextColor;
        }
        return ColorsUtils.getColor("#000000");
    }

    /**
     * get indicator image file path
     *
     * @return
     */
    public String getIndicatorImage() {
        return indicatorImage;
    }

    /**
     * Check whether the user has restrict attribute
     *
     * @return true/false.
     */
    public boolean isRestrict() {
        // Only the value 1 counts as restricted.
        return isRestrict == 1;
    }

    /**
     * Set the user chat state.
     *
     * @param state the chat state.
     * @see #CHAT_STATUS_NONE
     * @see #CHAT_STATUS_MIC
     * @see #CHAT_STATUS_VPM
     */
    public void setChatState(byte state) {
        if (this.chatState != state) {
            this.chatState = state;
        }
    }

    /**
     * Set the level.
     *
     * @param level the user level.
     * @see #getDisplayLevel()
     */
    public void setLevel(byte level) {
        // displayLevel is derived from the chat config at this moment and is not refreshed if the
        // config changes later.
        this.level = level;
        displayLevel = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getDisplayLevel(level);
    }

    /**
     * Get the level.
     *
     * @return the user level.
     * @see #getDisplayLevel()
     */
    public byte getLevel() {
        return level;
    }

    /**
     * Get the display level, different from {@link #getLevel()}.
     *
     * @return the display level.
     * @see #getLevel()
     */
    public byte getDisplayLevel() {
        return displayLevel;
    }

    /**
     * Set the level range.
     *
     * @param levelRange the levelRange to set.
     */
    public void setLevelRange(int levelRange) {
        this.levelRange = levelRange;
    }

    /**
     * Set the experience.
     *
     * @param userEXP the experience to set.
     */
    public void setUserEXP(int userEXP) {
        this.userEXP = userEXP;
    }

    /**
     * Set the user nickname.
     *
     * @param nick the nickname of the user.
     */
    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * Set the extended information of the user.
     *
     * @param userInfo the extended information of the user.
     */
    public void setUserDefined2(String userInfo) {
        // Layout by character index: 0-5 hex nick color, 6-7 decimal filterIdx, 9-10 decimal
        // indicator length, 11 onward custom indicator. userInfo must not be null. Fields whose
        // characters are missing from a short string keep their earlier parsed values.
        userDefined2 = userInfo;

        if (userInfo.length() >= 6) {
            nickColor = ColorsUtils.getColor("#" + userInfo.substring(0, 6));
        }
        if (userInfo.length() >= 8) {
            filterIdx = parseNumber(userInfo.substring(6, 8), filterIdx);
        }

        // Display levels 2 to 9 read the indicator from the config key "I" plus the level, so
        // level 4 reads "I4". Levels 10 and 11 get no indicator here.
        if (displayLevel >= 2 && displayLevel <= 9) {
            String indicator = "I" + displayLevel;
            setIndicator(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getConfigStringValue(indicator));
        }
        //custom indicator
        if (displayLevel > 11 && userInfo.length() >= 11) {
            // The extracted text goes through setIndicator, so it must itself be an image tag or
            // follow the color and length layout. Example: "15" at 9-10 followed by "<img
            // src=a.png>" passes that 15-character tag on. A zero, unparseable or overlong length
            // sets nothing.
            int textLength = parseNumber(userInfo.substring(9, 11), 0);
            if (textLength > 0 && userInfo.length() >= 11 + textLength) {
                setIndicator(userInfo.substring(11, textLength + 11));
            }
        }
    }

    /**
     * Two forms. An image tag splits on '=' and '>': "<img src=a.png>" gives ["<img src",
     * "a.png"], so indicatorImage becomes "a.png". Otherwise characters 0-5 are a hex text color,
     * 9-10 a decimal length, and the text starts at 11. A length of 0 gives empty text, and an
     * unparseable length leaves indicatorText unchanged. indicator must not be null.
     */
    private void setIndicator(String indicator) {
        LogUtils.d(TAG, "Indicator String: "+indicator);
        if (indicator.startsWith("<img src=")) {
            String[] indicatorImages = indicator.split("=|>");
            if (indicatorImages.length >= 2) {
                indicatorImage = indicatorImages[1];
            }
        } else {
            if (indicator.length() >= 6) {
                indicatorTextColor = ColorsUtils.getColor("#" + indicator.substring(0, 6));
            }
            if (indicator.length() >= 11) {
                int textLength = parseNumber(indicator.substring(9, 11), -1);
                if (textLength >= 0 && indicator.length() >= 11 + textLength) {
                    indicatorText = indicator.substring(11, textLength + 11);
                }
            }
        }
    }

    /**
     * Returns fallback instead of throwing on non-numeric input. Integer.parseInt accepts a
     * leading sign, so "-1" parses as -1.
     */
    private static int parseNumber(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Set the client Support for video status (already open / closed / no video device).
     *
     * @param screenVideo the video status.
     * @see #CAMERA_STATUS_NONE
     * @see #CAMERA_STATUS_OFF
     * @see #CAMERA_STATUS_ON
     */
    public void setSupportVideoState(int screenVideo) {
        this.supportVideoState = screenVideo;
    }

    /**
     * Set the client identification code type (iphone = 1, ipad = 2, Android=3)
     *
     * @param clientDeviceType the type of the device.
     * @see #DEVICE_TYPE_IPHONE
     * @see #DEVICE_TYPE_IPAD
     */
    public void setDeviceType(int clientDeviceType) {
        this.deviceType = clientDeviceType;
    }

    /**
     * Set the associated account type
     *
     * @param associatedAccountType the associated account type
     */
    public void setAssociatedAccountType(byte associatedAccountType) {
        this.associatedAccountType = associatedAccountType;
    }

    /**
     * Set the related account information
     *
     * @param associatedAccount related account information
     */
    public void setAssociatedAccount(String associatedAccount) {
        this.associatedAccount = associatedAccount;
    }

    /**
     * Set the regional information
     *
     * @param location regional information
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Get the user definition 1.
     *
     * @return the user definition 1.
     */
    public int getUserDefined1() {
        return userDefined1;
    }

    /**
     * In the user definition 1, the low 16 bits are for storing user icon.
     *
     * @return the user icon.
     */
    public int getUserIcon() {
        // Example: userDefined1 0x30005 gives icon 5, and bits 16 and 17 mark auto-reply and
        // hand-up as both set.
        return userDefined1 & 0xFFFF;
    }

    /**
     * Check whether in auto replying status.
     *
     * @return whether in auto replying status.
     */
    public boolean isAutoRepling() {
        return ((userDefined1 >>> 16) & 0x1) != 0;
    }

    /**
     * Check whether in hand-upping status.
     *
     * @return whether in hand-upping status.
     */
    public boolean isHandUp() {
        return ((userDefined1 >>> 17) & 0x1) != 0;
    }

    /**
     * Check whether in unhidding status.
     *
     * @return whether in unhidding status.
     */
    public boolean isUnhidding() {
        // Bit 18. An unhidding user stays listed in canDisplay even above the level threshold.
        return ((userDefined1 >>> 18) & 0x1) != 0;
    }

    /**
     * Check if the user can be displayed in user list.
     *
     * @return if the user can be displayed in user list.
     */
    public boolean canDisplay() {
        // Threshold is the larger of the configured max display level and my own raw level. For
        // example, with max 5 and my level 7, a user at display level 6 is shown. Above the
        // threshold a user is hidden unless unhidding or holding unread messages. getMe must
        // return a user.
        int myLevel = ManagerProxy.getManager(IUserManager.class).getMe().getLevel();
        int maxDisplayLevel = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getMaxDisplayLevel();
        if (myLevel > maxDisplayLevel)
            maxDisplayLevel = myLevel;
        if (this.getDisplayLevel() > maxDisplayLevel && isUnhidding() == false && getUnreadCount() <= 0)
            return false;
        return true;
    }

    /**
     * Get the user access group ID.
     *
     * @return the user access group ID.
     */
    public int getUgId() {
        return ugId;
    }

    /**
     * Get the user chat state.
     *
     * @return the user chat state.
     * @see #CHAT_STATUS_NONE
     * @see #CHAT_STATUS_MIC
     * @see #CHAT_STATUS_VPM
     */
    public byte getChatState() {
        return chatState;
    }

    /**
     * Get the level range.
     *
     * @return the level range.
     */
    public int getLevelRange() {
        return levelRange;
    }

    /**
     * Get the experience.
     *
     * @return the experience.
     */
    public int getUserEXP() {
        return userEXP;
    }

    /**
     * Get the user nick name.
     *
     * @return the user nick name.
     */
    public String getNick() {
        return nick;
    }

    /**
     * Get the user definition 2.
     *
     * @return the user definition 2.
     */
    public String getUserDefined2() {
        return userDefined2;
    }

    /**
     * Get the client support for video status.
     *
     * @return the client support for video status.
     * @see #CAMERA_STATUS_NONE
     * @see #CAMERA_STATUS_OFF
     * @see #CAMERA_STATUS_ON
     */
    public int getSupportVideoState() {
        return supportVideoState;
    }

    /**
     * Get the associated account type.
     *
     * @return the associated account type.
     */
    public byte getAssociatedAccountType() {
        return associatedAccountType;
    }

    /**
     * Get the client identification code type.
     *
     * @return the client identification code type.
     * @see #DEVICE_TYPE_IPHONE
     * @see #DEVICE_TYPE_IPAD
     */
    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Get the associated account.
     *
     * @return the associated account.
     */
    public String getAssociatedAccount() {
        return associatedAccount;
    }

    /**
     * Get the regional information.
     *
     * @return the regional information.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Check whether is block user. True is block user, false is not.
     *
     * @return {@code true} or {@code false}.
     */
    public boolean isBlock() {
        return isBlock;
    }

    /**
     * Set block user. True is block user, false is not.
     *
     * @param isBlock {@code true} or {@code false}.
     */
    public void setBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

    /**
     * Get the unreadCount.
     *
     * @return the unreadCount.
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Set the unreadCount.
     *
     * @param unreadCount the unreadCount to set.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Get the id of the user which be in private chat with current user.
     *
     * @return the id.
     */
    public int getVpmOtherId() {
        return vpmOtherId;
    }

    /**
     * Set the id of the user which be in private chat with current user.
     *
     * @param vpmOtherId the id of the user which be in private chat with current user.
     */
    public void setVpmOtherId(int vpmOtherId) {
        this.vpmOtherId = vpmOtherId;
    }

    /**
     * Check whether the receiver is allowed to receive video.
     *
     * @return {@code true} or {@code false}.
     */
    public boolean isVideoAllowed() {
        return isVideoAllowed;
    }

    /**
     * Set whether the receiver is allowed to receive video.
     *
     * @param isVideoAllowed {@code true} or {@code false}.
     */
    public void setVideoAllowed(boolean isVideoAllowed) {
        this.isVideoAllowed = isVideoAllowed;
    }

    /**
     * Get the video index for this speaking video user.
     *
     * @return the video index for the speaking video user.
     */
    public int getVideoIndex() {
        return videoIndex;
    }

    /**
     * Set the video index for this speaking video user.
     *
     * @param videoIndex the video index for this speaking video user.
     */
    public void setVideoIndex(int videoIndex) {
        this.videoIndex = videoIndex;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public void setVideoHeight(int height) {
        this.videoHeight = height;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public void setVideoWidth(int width) {
        this.videoWidth = width;
    }

    @Override
    public String toString() {
        // The labels clientSoftwareType and clientSoftwareMsg print associatedAccountType and
        // associatedAccount.
        StringBuilder builder = new StringBuilder();
        builder.append("User{");
        builder.append("userId=").append(userId);
        builder.append(", userDefined1=").append(userDefined1);
        builder.append(", ugId=").append(ugId);
        builder.append(", chatState=").append(chatState);
        builder.append(", level=").append(level);
        builder.append(", levelRange=").append(levelRange);
        builder.append(", userEXP=").append(userEXP);
        builder.append(", nick=").append(nick);
        builder.append(", userDefined2=").append(userDefined2);
        builder.append(", supportVideoState=").append(supportVideoState);
        builder.append(", clientDeviceType=").append(deviceType);
        builder.append(", clientSoftwareType=").append(associatedAccountType);
        builder.append(", clientSoftwareMsg=").append(associatedAccount);
        builder.append(", isRestrict=").append(isRestrict);
        builder.append(", location=").append(location).append("}");
        return builder.toString();

    }
}
