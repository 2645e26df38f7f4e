/*
 * Listener for room list events: 258 carries each room as it is cached, and 257 follows a room
 * list message.
 */
package com.torretor.bmcore.manager.room;

import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface IChatRoomListEvent extends IEventListener {

    @EventID(id = 258)
    public void onChatRoomReceived(ChatRoom chatRoom);

    @EventID(id = 257)
    public void onChatRoomListUpdated();
}
