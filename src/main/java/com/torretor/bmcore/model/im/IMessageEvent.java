/*
 * Listener interface for message events, each callback bound to an event id: a new public message,
 * a private message, and a list of history messages.
 */
package com.torretor.bmcore.model.im;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

import java.util.List;

public interface IMessageEvent extends IEventListener {
	@EventID(id = 80)
	void onReceiveNewPubMessage(Message message);

	@EventID(id = 8211)
	void onReceivePriMessage(Message message);

	@EventID(id = 81)
	void onReadHistory(List<Message> messages);
}
