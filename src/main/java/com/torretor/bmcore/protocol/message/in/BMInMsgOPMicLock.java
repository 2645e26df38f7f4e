/*
 * Decodes the integer and on/off byte of a mic-order switch. There is no toString override, so
 * logging shows what BMInMsg.toString produces.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 开启/关闭麦序
 *
 *
 */
public class BMInMsgOPMicLock extends BMInMsg {

    public BMInMsgOPMicLock() {
        super();
    }

    /**
     * <p>p3 = 0，约束作用</p>
     * <p>p4 = 开关标志</p>
     * 1：开；0：关
     */
    public BMInteger P3 = new BMInteger(0);

    public BMByte P4 = new BMByte((byte) 0);

    /**
     * Returns the index after P4, the byte flag read right after P3.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public void onRecv() {}
}
