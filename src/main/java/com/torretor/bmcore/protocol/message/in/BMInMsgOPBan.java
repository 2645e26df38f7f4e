/*
 * Decodes a ban notice: an integer, a byte and a string read back to back from the given offset.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 禁止发言(群主禁止你发言)
 *
 *
 */
public class BMInMsgOPBan extends BMInMsg {

    public BMInMsgOPBan() {
        super();
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = 被禁原因</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMByte P4 = new BMByte((byte) 0);

    public BMString P5 = new BMString("");

    /**
     * Each decode starts where the previous one stopped, so this call order is the wire layout.
     * Returns the index just past P5.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        startIdx = P5.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = " + P3 + "; p4 = " + P4 + "; p5 = " + P5;
    }

    /**
     * Receiving this message triggers no action.
     */
    @Override
    public void onRecv() {}
}
