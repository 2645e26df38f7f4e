/*
 * Decodes a move-user command of two integers: the user id, then the destination window id.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 移动用户到指定窗口
 *
 *
 */
public class BMInMsgOPMoveUser extends BMInMsg {

    public BMInMsgOPMoveUser() {
        super();
    }

    /**
     * <p>p3 = 目的用户id</p>
     * <p>p4 = 目的窗口id</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMInteger P4 = new BMInteger(0);

    /**
     * Both fields are integers, so swapping the two calls would quietly exchange user and window
     * without changing the returned end index.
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
