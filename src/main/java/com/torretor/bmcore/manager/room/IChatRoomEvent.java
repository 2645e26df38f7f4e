/*
 * Listener for room entry (8208), failed entry (8209) and room quit before re-entry (8210),
 * matching the ids ChatRoomManager posts.
 */
package com.torretor.bmcore.manager.room;

import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface IChatRoomEvent extends
        IEventListener {

    @EventID(id = 8208)
    public void onEnterRoom(ChatRoom chatRoom);

    @EventID(id = 8209)
    public void onFailEnterRoom(BMInMsgError error);

    @EventID(id = 8210)
    public void onQuitRoom();
}
