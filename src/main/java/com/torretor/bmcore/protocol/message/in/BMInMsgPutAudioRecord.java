/*
 * The message carries no body: decode returns the offset unchanged, and getUserSeqInRoom returns
 * the int content of the inherited P1.
 */
package com.torretor.bmcore.protocol.message.in;

public class BMInMsgPutAudioRecord extends BMInMsg {
    public int getUserSeqInRoom() {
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
