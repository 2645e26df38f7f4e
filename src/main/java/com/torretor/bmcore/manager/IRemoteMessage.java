package com.torretor.bmcore.manager;

import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

/**
 * Listener for response messages received from the server.
 */
public interface IRemoteMessage extends IEventListener {

    /**
     * Server responses arrive under event id 256.
     */
    @EventID(id = 256)
    public void onResp(BMInMsg resp);
}
