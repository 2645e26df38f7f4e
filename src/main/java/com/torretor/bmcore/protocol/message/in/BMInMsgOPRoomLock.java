/*
 * Decodes a room lock message: an integer switch followed by a string, read from the given offset.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 锁定房间
 *
 *
 */
public class BMInMsgOPRoomLock extends BMInMsg {

    public BMInMsgOPRoomLock() {
        super();
    }

    /**
     * <p>p3 = 0（1 开通， 0 关闭）</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMString P4 = new BMString("");

    /**
     * P4 is read from the index P3 returned. The method returns the index past P4, the end of this
     * payload.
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
