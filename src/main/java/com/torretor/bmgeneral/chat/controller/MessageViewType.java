/*
 * Maps a Message's own type to one of the integer row view types 0 to 4 that the controller
 * factory switches on. Each enum constant carries one code from the nested Type class. Those codes
 * are compile-time int constants, so the factory can use them as switch case labels.
 */
package com.torretor.bmgeneral.chat.controller;

import com.torretor.bmcore.model.im.Message;

public enum MessageViewType {
	TEXT_MSG(Type.MESSAGE_TYPE_TEXT),
	SYSTEM_MSG(Type.MESSAGE_TYPE_SYSTEM),
	IMAGE_MSG(Type.MESSAGE_TYPE_IMAGE),
	VOICE_MSG(Type.MESSAGE_TYPE_VOICE),
	VIDEO_MSG(Type.MESSAGE_TYPE_VIDEO);
	
	private int value;
	
	private MessageViewType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	static class Type {
		public static final int MESSAGE_TYPE_IMAGE = 0;
		public static final int MESSAGE_TYPE_TEXT = 1;
		public static final int MESSAGE_TYPE_SYSTEM = 2;
		public static final int MESSAGE_TYPE_VOICE = 3;
		public static final int MESSAGE_TYPE_VIDEO = 4;
	}
	
	// maps the message's own type to the view type
	public static int getMessageType(Message message) {
		switch (message.getType()) {
		case Message.TEXT_TYPE:
			return TEXT_MSG.value;
		case Message.SYSTEM_PROMPT_TYPE:
			return SYSTEM_MSG.value;
		case Message.IMAGE_FILE_TYPE:
			return IMAGE_MSG.value;
		case Message.VOICE_FILE_TYPE:
			return VOICE_MSG.value;
		case Message.VIDEO_FILE_TYPE:
			return VIDEO_MSG.value;
		}
		// Any message type not listed above is shown as a text row.
		return TEXT_MSG.value;
	}
}
