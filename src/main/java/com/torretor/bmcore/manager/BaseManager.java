package com.torretor.bmcore.manager;

import com.torretor.bmcore.connection.BMSocket;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.out.BMOutMsg;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;

/**
 * Base class of all managers; dispatches remote responses to {@link #onReceive(int, BMInMsg)}.
 */
public abstract class BaseManager implements IRemoteMessage  {

    protected final String TAG = getClass().getSimpleName();

    protected void sendRequest(BMOutMsg request) {
        BMSocket.getInstance().sendRequest(request);
    }

    /**
     * Different managers should give their own initialization work in this function.
     */
    protected void init() {
        // Passes this as both listener and source, so uninit can drop every registration with
        // removeSource(this).
        EventCenter.addListenerWithSource(this, this);
    }

    /**
     * Different managers should give their own un-initialization work in this function.
     */
    protected void uninit() {
        LogUtils.d(TAG, "Uninit Manager: " + this.getClass().getName());
        EventCenter.removeSource(this);
    }

    protected abstract void onReceive(int id, BMInMsg resp);

    @Override
    public void onResp(BMInMsg resp) {
        // The order's content value is handed on as the id that subclasses switch on in onReceive.
        onReceive(resp.order.content, resp);
    }
}
