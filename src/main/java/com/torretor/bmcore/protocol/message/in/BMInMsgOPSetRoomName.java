/*
 * Decodes a room rename message: an integer user id followed by the new room name string.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 设置房间名称
 *
 *
 */
public class BMInMsgOPSetRoomName extends BMInMsg {

    public BMInMsgOPSetRoomName() {
        super();
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = 房间名称</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMString P4 = new BMString("");

    /**
     * Reads both fields one after the other and returns the index past the name, where any
     * following bytes would start.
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
