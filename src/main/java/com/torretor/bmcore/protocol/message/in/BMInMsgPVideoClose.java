/*
 * Marks a private video close notice that has no payload fields.
 */
package com.torretor.bmcore.protocol.message.in;

/**
 * 私聊视频聊天通知视频关闭
 *
 *
 */
public class BMInMsgPVideoClose extends BMInMsg {

    public BMInMsgPVideoClose() {
        super();
    }

    /**
     * Consumes no bytes, so offset comes back unchanged.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        return offset;
    }

    @Override
    public void onRecv() {}
}
