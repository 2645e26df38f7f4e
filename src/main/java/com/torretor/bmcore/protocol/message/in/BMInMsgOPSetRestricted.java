/*
 * Decodes a restriction switch for a user: an integer id, then a one-byte flag, from the given
 * offset.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 设置用户受限状态
 *
 *
 */
public class BMInMsgOPSetRestricted extends BMInMsg {

    public BMInMsgOPSetRestricted() {
        super();
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = 开关标志</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMByte P4 = new BMByte((byte) 0);

    /**
     * The id is read first because the flag follows it on the wire. Returns the index after the
     * flag.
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
