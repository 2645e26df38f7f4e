/*
 * Decodes a meeting state change: a window id integer, then an open/close byte, read from the
 * given offset.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 会议状态改变
 *
 *
 */
public class BMInMsgOPShowMeeting extends BMInMsg {


    public BMInMsgOPShowMeeting() {
        super();
    }

    /**
     * <p>p3 = 会议窗口id</p>
     * <p>p4 = 0：关闭会议；1：开启会议</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMByte P4 = new BMByte((byte) 0);

    /**
     * The byte is read from the index the window id returned. The result is the index after that
     * byte.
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
