/*
 * Picks the row controller for a view type code from MessageViewType.Type and constructs it.
 * Construction binds the message to the given view, or to a newly inflated one when none is given.
 * Any code outside the five known types yields an EmptyViewController.
 */
package com.torretor.bmgeneral.chat.controller;

import android.content.Context;
import android.view.View;

import com.torretor.bmcore.model.im.Message;

public class MessageViewControllerFactory {
	
	public static BaseMsgViewController getMessageViewController(Context context, 
			Message message, View convertView, int msgType) {
		// Each constructor runs the full bind sequence of BaseMsgViewController, so the returned
		// controller's root view is ready to display.
		switch (msgType) {
		case MessageViewType.Type.MESSAGE_TYPE_IMAGE:
			return new ImageMsgViewController(context, message, convertView);
		case MessageViewType.Type.MESSAGE_TYPE_TEXT:
			return new TextMsgViewController(context, message, convertView);
		case MessageViewType.Type.MESSAGE_TYPE_SYSTEM:
			return new SystemMsgViewController(context, message, convertView);
		case MessageViewType.Type.MESSAGE_TYPE_VOICE:
			return new VoiceMsgViewController(context, message, convertView);
		case MessageViewType.Type.MESSAGE_TYPE_VIDEO:
			return new VideoMsgViewController(context, message, convertView);

		}
		return new EmptyViewController(context, message, convertView);
	}
}
