/*
 * The message has no body, so decode consumes no bytes; getP1RelUserId returns the int content of
 * the inherited P1.
 */
package com.torretor.bmcore.protocol.message.in;

public class BMInMsgPutMic extends BMInMsg {
    public int getP1RelUserId() {
        return P1.content;
    }

    @Override
    public void onRecv() {
    }

    @Override
    public int decode(byte[] buff, int offset, int len) {
        return offset;
    }
}
