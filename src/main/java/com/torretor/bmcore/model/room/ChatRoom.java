/*
 * Represents one chat room, built from either a room message or a pre-enter-room message, whose
 * numbered fields are copied into counts, names and flags. Five room restrictions are not stored
 * directly. setRoomTopic parses them from markers embedded in the topic text and sets the flags.
 * The getNewRoomTopic methods build a topic string with the markers again, with one setting
 * changed, and leave the object itself unchanged. compareTo sorts rooms in descending order, by
 * user count or by id depending on the chat configuration. Parcelling carries only the twelve core
 * fields.
 */
package com.torretor.bmcore.model.room;

import android.os.Parcel;
import android.os.Parcelable;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.protocol.message.in.BMInMsgPreEnterRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsgRoom;

/**
 * 房间实体，来自房间协议和房间列表协议
 * 
 */
public class ChatRoom implements Parcelable, Comparable<ChatRoom> {
	/** 是否禁止公聊 */
	private boolean noPublicText;
	/** 是否禁止悄悄话 */
	private boolean noPrivateText;
	/** 是否禁止VPM */
	private boolean noVpm;
	/** 是否禁止公开视频 */
	private boolean noPublicVideo;
	/** 是否自动上麦 */
	private boolean autoGetMicOn;
	/** 房间是否要拦截私密排麦 */
	private boolean isIntercepted;
	/**
	 * Only setCateCasting assigns this; neither constructor sets it.
	 */
	private boolean isCateCasting;

	/**
	 * These five restriction flags have no setters and are assigned only by setRoomTopic, from
	 * markers in the topic.
	 */
	public boolean noPublicText() {
		return noPublicText;
	}

	public boolean noPrivateText() {
		return noPrivateText;
	}

	public boolean noVpm() {
		return noVpm;
	}

	public boolean noPublicVideo() {
		return noPublicVideo;
	}

	public boolean isAutoGetMicOn() {
		return autoGetMicOn;
	}

	/**
	 * Only setIntercepted changes this; neither constructor sets it.
	 */
	public boolean isIntercepted() {
		return isIntercepted;
	}

	public void setIntercepted(boolean intercepted) {
		isIntercepted = intercepted;
	}

	public boolean isCateCasting() {
		return isCateCasting;
	}

	public void setCateCasting(boolean cateCasting) {
		isCateCasting = cateCasting;
	}

	/** 视频房间主播id */
	private int meetingHostId;
	/** 是否是视频房间 */
	private boolean isVideoMeeting;

	/**
	 * Only the pre-enter constructor fills the host id and meeting flag, and only when the room
	 * supports video. Otherwise they are 0 and false.
	 */
	public int getMeetingHostId() {
		return meetingHostId;
	}

	public boolean isVideoMeeting() {
		return isVideoMeeting;
	}

	public void setVideoMeeting(boolean videoMeeting) {
		isVideoMeeting = videoMeeting;
	}

	/**
	 * Used only by CREATOR, which then fills the parcelled fields.
	 */
	private ChatRoom() {

	}

	/**
	 * Copies P1 through P12 in order. The topic is not set here, so roomTopic stays empty and the
	 * five restriction flags stay false.
	 */
	public ChatRoom(BMInMsgRoom roomProtocol) {
		this.roomId = roomProtocol.P1.content;
		this.cateId = roomProtocol.P2.content;
		this.maxUsersCount = roomProtocol.P3.content;
		this.currentUserCount = roomProtocol.P4.content;
		this.micCount = roomProtocol.P5.content;
		this.maxMicTime = roomProtocol.P6.content;
		// Any value above zero counts as true. Zero and negative values count as false.
		this.isLocked = roomProtocol.P7.content > 0;
		this.roomName = roomProtocol.P8.content;
		this.isSupportVideo = roomProtocol.P9.content > 0;
		this.videoProperty = roomProtocol.P10.content;
		this.extra1 = roomProtocol.P11.content;
		this.extra2 = roomProtocol.P12.content;
	}

	/**
	 * The pre-enter message places fields differently: name in P6, category in P3, extras in P14
	 * and P15. P2 and P10 are not read. The topic passes through setRoomTopic, so this constructor
	 * fills the restriction flags and the other does not.
	 */
	public ChatRoom(BMInMsgPreEnterRoom roomProtocol) {
		this.roomId = roomProtocol.P1.content;
		this.cateId = roomProtocol.P3.content;
		this.maxUsersCount = roomProtocol.P4.content;
		this.currentUserCount = roomProtocol.P5.content;
		this.micCount = roomProtocol.P7.content;
		this.maxMicTime = roomProtocol.P8.content;
		this.isLocked = roomProtocol.P9.content > 0;
		this.roomName = roomProtocol.P6.content;
		this.extra1 = roomProtocol.P14.content;
		this.extra2 = roomProtocol.P15.content;
		this.setRoomTopic(roomProtocol.P11.content);
		this.isSupportVideo = roomProtocol.P12.content > 0;
		// Video property, meeting flag and host id are read only when P12 is positive. Otherwise
		// they keep 0 and false whatever the message holds.
		if (isSupportVideo) {
			this.videoProperty = roomProtocol.P13.content;
			this.isVideoMeeting = roomProtocol.P16.content > 0;
			meetingHostId = roomProtocol.P17.content;
		}
	}

	/** 设置房间主题以及顺便设置了对应的房间属性 */
	public void setRoomTopic(String oldTopic) {
		// Each marker is checked on its own: replace removes every occurrence, and an absent
		// marker resets its flag to false, so each call recomputes all five flags. Example:
		// "#|NPUT||AF9|#hello" becomes "##hello", with noPublicText and autoGetMicOn true and the
		// others false. A null argument throws NullPointerException at the first contains call.
		String newTopic = oldTopic;
		if (newTopic.contains("|NPUT|")) {
			newTopic = newTopic.replace("|NPUT|", "");
			noPublicText = true;
		}else{
			noPublicText = false;
		}
		if (newTopic.contains("|NPT|")) {
			newTopic = newTopic.replace("|NPT|", "");
			noPrivateText = true;
		}else{
			noPrivateText = false;
		}
		if (newTopic.contains("|NVPM|")) {
			newTopic = newTopic.replace("|NVPM|", "");
			noVpm = true;
		}else{
			noVpm = false;
		}
		if (newTopic.contains("|NPV|")) {
			newTopic = newTopic.replace("|NPV|", "");
			noPublicVideo = true;
		}else{
			noPublicVideo = false;
		}
		if (newTopic.contains("|AF9|")) {
			newTopic = newTopic.replace("|AF9|", "");
			autoGetMicOn = true;
		}else{
			autoGetMicOn = false;
		}

		// Removes the first "##", the empty wrapper left once the markers are gone. Example:
		// "##hello" becomes "hello". This also happens when the text had no markers at all.
		this.roomTopic = newTopic.replaceFirst("##", "");
	}

	/**
	 * Sort key for compareTo when the configuration does not sort by user count.
	 */
	private int roomId;
	/** 房间分类id */
	private int cateId;
	/** 房间容量 */
	private int maxUsersCount;
	/** 当前在线人数 */
	private int currentUserCount;
	/** 麦数 */
	private int micCount;
	/** 上麦时间 */
	private int maxMicTime;
	/**
	 * Set from a protocol value greater than zero.
	 */
	private boolean isLocked;
	/** 房间名 */
	private String roomName;
	/** 房间主题 */
	private String roomTopic = "";
	private boolean isSupportVideo;
	private int videoProperty;
	private int extra1;
	private int extra2;
	/**锁定房间密码*/
	public String lockedPassword;

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public int getCateId() {
		return cateId;
	}

	public void setCateId(int cateId) {
		this.cateId = cateId;
	}

	public int getMaxUsersCount() {
		return maxUsersCount;
	}

	public void setMaxUsersCount(int maxUsersCount) {
		this.maxUsersCount = maxUsersCount;
	}

	public int getCurrentUserCount() {
		return currentUserCount;
	}

	public void setCurrentUserCount(int currentUserCount) {
		this.currentUserCount = currentUserCount;
	}

	public int getMicCount() {
		return micCount;
	}

	public void setMicCount(int micCount) {
		this.micCount = micCount;
	}

	public int getMaxMicTime() {
		return maxMicTime;
	}

	public void setMaxMicTime(int maxMicTime) {
		this.maxMicTime = maxMicTime;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public String getRoomName() {
		return roomName;
	}

	/**
	 * 房间主题，没有返回[No Topic]
	 */
	public String getRoomTopic() {
		// Null or empty gives the placeholder. The getNewRoomTopic methods read the field
		// directly, so they never append the placeholder.
		if (roomTopic == null || roomTopic.length() <= 0) {
			return "[No Topic]";
		}
		return roomTopic;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public boolean isSupportVideo() {
		return isSupportVideo;
	}

	public void setSupportVideo(boolean isSupportVideo) {
		this.isSupportVideo = isSupportVideo;
	}

	public int getVideoProperty() {
		return videoProperty;
	}

	public void setVideoProperty(int videoProperty) {
		this.videoProperty = videoProperty;
	}

	public int getExtra1() {
		return extra1;
	}

	public void setExtra1(int extra1) {
		this.extra1 = extra1;
	}

	public int getExtra2() {
		return extra2;
	}

	public void setExtra2(int extra2) {
		this.extra2 = extra2;
	}

	/** 房间属性在主题中新的表示方法 */
	public String getNewRoomTopicWithPubText(boolean isPublicText) {
		// Takes four flags from the current state and the public-text setting from the argument;
		// passing false adds "|NPUT|". Markers are wrapped in "#...#" only when at least one is
		// present. Example: argument false, noVpm true, topic "hello" gives "#|NPUT||NVPM|#hello".
		// setRoomTopic turns that string back into "hello" with the same flags.
		String newTopic = "";
		if (!isPublicText) {
			newTopic += "|NPUT|";
		}
		if (noPrivateText) {
			newTopic += "|NPT|";
		}
		if (noPublicVideo) {
			newTopic += "|NPV|";
		}
		if (noVpm) {
			newTopic += "|NVPM|";
		}
		if (autoGetMicOn) {
			newTopic += "|AF9|";
		}
		if (!newTopic.equals("")) {
			newTopic = "#".concat(newTopic);
			newTopic += "#";
		}
		// The stored topic is appended as is; a topic never set appends nothing.
		return newTopic + roomTopic;
	}

	/** 房间属性在主题中新的表示方法 */
	public String getNewRoomTopicWithPriText(boolean isPrivateText) {
		// Same build as the public-text variant, except the private-text marker comes from the
		// argument: false adds "|NPT|".
		String newTopic = "";
		if (noPublicText) {
			newTopic += "|NPUT|";
		}
		if (!isPrivateText) {
			newTopic += "|NPT|";
		}
		if (noPublicVideo) {
			newTopic += "|NPV|";
		}
		if (noVpm) {
			newTopic += "|NVPM|";
		}
		if (autoGetMicOn) {
			newTopic += "|AF9|";
		}
		if (!newTopic.equals("")) {
			newTopic = "#".concat(newTopic);
			newTopic += "#";
		}
		return newTopic + roomTopic;
	}

	/** 房间属性在主题中新的表示方法 */
	public String getNewRoomTopicWithPubVideo(boolean isPublicVideo) {
		// Same build, except the argument controls "|NPV|": false adds it. The other four markers
		// follow the current flags.
		String newTopic = "";
		if (noPublicText) {
			newTopic += "|NPUT|";
		}
		if (noPrivateText) {
			newTopic += "|NPT|";
		}
		if (!isPublicVideo) {
			newTopic += "|NPV|";
		}
		if (noVpm) {
			newTopic += "|NVPM|";
		}
		if (autoGetMicOn) {
			newTopic += "|AF9|";
		}
		if (!newTopic.equals("")) {
			newTopic = "#".concat(newTopic);
			newTopic += "#";
		}
		return newTopic + roomTopic;
	}

	/** 房间属性在主题中新的表示方法 */
	public String getNewRoomTopicWithVPM(boolean isVpm) {
		// Same build, except the argument controls "|NVPM|": false adds it.
		String newTopic = "";
		if (noPublicText) {
			newTopic += "|NPUT|";
		}
		if (noPrivateText) {
			newTopic += "|NPT|";
		}
		if (noPublicVideo) {
			newTopic += "|NPV|";
		}
		if (!isVpm) {
			newTopic += "|NVPM|";
		}
		if (autoGetMicOn) {
			newTopic += "|AF9|";
		}
		if (!newTopic.equals("")) {
			newTopic = "#".concat(newTopic);
			newTopic += "#";
		}
		return newTopic + roomTopic;
	}

	/** 房间属性在主题中新的表示方法 */
	public String getNewRoomTopicWithAutoGetMic(boolean isAutoGetMic) {
		// Unlike the other variants, the argument is not inverted: true adds "|AF9|", the same
		// sense as autoGetMicOn.
		String newTopic = "";
		if (noPublicText) {
			newTopic += "|NPUT|";
		}
		if (noPrivateText) {
			newTopic += "|NPT|";
		}
		if (noPublicVideo) {
			newTopic += "|NPV|";
		}
		if (noVpm) {
			newTopic += "|NVPM|";
		}
		if (isAutoGetMic) {
			newTopic += "|AF9|";
		}
		if (!newTopic.equals("")) {
			newTopic = "#".concat(newTopic);
			newTopic += "#";
		}
		return newTopic + roomTopic;
	}

	/**
	 * Keeps all five markers from the current flags but appends the caller's text instead of the
	 * stored topic. With no flags set, the text comes back unchanged and without any "#".
	 */
	public String getNewRoomTopic(String newRoomTopic) {
		String newTopic = "";
		if (noPublicText) {
			newTopic += "|NPUT|";
		}
		if (noPrivateText) {
			newTopic += "|NPT|";
		}
		if (noPublicVideo) {
			newTopic += "|NPV|";
		}
		if (noVpm) {
			newTopic += "|NVPM|";
		}
		if (autoGetMicOn) {
			newTopic += "|AF9|";
		}
		if (!newTopic.equals("")) {
			newTopic = "#".concat(newTopic);
			newTopic += "#";
		}
		return newTopic + newRoomTopic;
	}

	/**
	 * Always adds five phrases, each ending ", ". The last two characters are then replaced by
	 * ".". Example with all flags false: "Public Text Enabled, Private Text Enabled, Public Video
	 * Enabled, VPM Enabled, Auto GetMic Disabled."
	 */
	public String getRoomPropDescription() {
		String propDes = "";
		if (noPublicText) {
			propDes += "Public Text Disabled, ";
		} else {
			propDes += "Public Text Enabled, ";
		}
		if (noPrivateText) {
			propDes += "Private Text Disabled, ";
		} else {
			propDes += "Private Text Enabled, ";
		}
		if (noPublicVideo) {
			propDes += "Public Video Disabled, ";
		} else {
			propDes += "Public Video Enabled, ";
		}
		if (noVpm) {
			propDes += "VPM Disabled, ";
		} else {
			propDes += "VPM Enabled, ";
		}
		if (autoGetMicOn) {
			propDes += "Auto GetMic Enabled, ";
		} else {
			propDes += "Auto GetMic Disabled, ";
		}
		propDes = propDes.substring(0, propDes.length() - 2);
		propDes += ".";
		return propDes;
	}

	@Override
	public int compareTo(ChatRoom another) {
		// The configuration is read on every comparison. Both branches put the larger value first:
		// counts 5 and 3 return -1, so the room with 5 sorts ahead. Equal keys return 0.
		if(ManagerProxy.getManager(IConfigManager.class).getChatConfig().isRoomSortByChatUserCnt()){
			if (this.currentUserCount > another.currentUserCount) {
				return -1;
			} else if (this.currentUserCount < another.currentUserCount) {
				return 1;
			} else {
				return 0;
			}
		}else{
			if (this.roomId > another.roomId) {
				return -1;
			} else if (this.roomId < another.roomId) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	@Override
	public String toString() {
		// Leaves out the topic, the restriction flags and the meeting fields.
		return "ChatRoom{" + "roomId=" + roomId + ", cateId=" + cateId
				+ ", maxUsersCount=" + maxUsersCount + ", currentUserCount="
				+ currentUserCount + ", micCount=" + micCount
				+ ", maxMicTime=" + maxMicTime + ", isLocked=" + isLocked
				+ ", roomName='" + roomName + '\'' + ", isSupportVideo="
				+ isSupportVideo + ", videoProperty=" + videoProperty
				+ ", extra1=" + extra1 + ", extra2=" + extra2 + '}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly. Booleans are
		// written as a byte, 1 or 0. The topic, restriction flags, meeting fields, isIntercepted,
		// isCateCasting and lockedPassword are not written.
		dest.writeInt(roomId);
		dest.writeInt(cateId);
		dest.writeInt(maxUsersCount);
		dest.writeInt(currentUserCount);
		dest.writeInt(micCount);
		dest.writeInt(maxMicTime);
		dest.writeByte((byte) (isLocked ? 1 : 0));
		dest.writeString(roomName);
		dest.writeByte((byte) (isSupportVideo ? 1 : 0));
		dest.writeInt(videoProperty);
		dest.writeInt(extra1);
		dest.writeInt(extra2);
	}

	public final static Creator<ChatRoom> CREATOR = new Creator<ChatRoom>() {

		@Override
		public ChatRoom[] newArray(int size) {
			return new ChatRoom[size];
		}

		@Override
		public ChatRoom createFromParcel(Parcel source) {
			// Reads the twelve values in the order writeToParcel wrote them. Every field left out
			// returns at its default. For example, roomTopic is "", so getRoomTopic gives "[No
			// Topic]", and all five restriction flags are false.
			ChatRoom room = new ChatRoom();
			room.roomId = source.readInt();
			room.cateId = source.readInt();
			room.maxUsersCount = source.readInt();
			room.currentUserCount = source.readInt();
			room.micCount = source.readInt();
			room.maxMicTime = source.readInt();
			// Any byte above zero is true, matching the 1 or 0 that writeToParcel writes.
			room.isLocked = source.readByte() > 0 ? true : false;
			room.roomName = source.readString();
			room.isSupportVideo = source.readByte() > 0 ? true : false;
			room.videoProperty = source.readInt();
			room.extra1 = source.readInt();
			room.extra2 = source.readInt();
			return room;
		}
	};
}
