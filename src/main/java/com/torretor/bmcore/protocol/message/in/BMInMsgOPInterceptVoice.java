/*
 * Decodes a block-speech command: the target user id as an integer, then a one-byte flag, read in
 * that order.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 阻止发言
 *
 *
 */
public class BMInMsgOPInterceptVoice extends BMInMsg {

    public BMInMsgOPInterceptVoice() {
        super();
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = (1/0 阻止/取消阻止)</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMByte P4 = new BMByte((byte) 0);

    /**
     * P4 starts exactly where P3 ended, so a new field's decode must go at its wire position.
     * Returns the index after P4.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = " + P3 + "; p4 = " + P4;
    }

    @Override
    public void onRecv() {}
}
