/*
 * Decodes the single user id integer of a voice-ban toggle message.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 禁/解禁语音
 *
 *
 */
public class BMInMsgOPNoReqVoice extends BMInMsg {

    public BMInMsgOPNoReqVoice() {
        super();
    }

    /**
     * <p>p3 = 用户id</p>
     */
    public BMInteger P3 = new BMInteger(0);

    /**
     * Reads P3 from offset and returns the index after it, the end of this one-field payload.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = "+P3;
    }

    @Override
    public void onRecv() {}
}
