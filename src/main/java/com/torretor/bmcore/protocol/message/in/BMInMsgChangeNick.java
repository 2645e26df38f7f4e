/*
 * Reads a nickname-change body consisting of one string into P3; decode ignores len and returns
 * the offset after the string.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgChangeNick extends BMInMsg {
    public BMString P3;

    public BMInMsgChangeNick() {
        P3 = new BMString("");
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        offset = P3.decode(data, offset);
        return offset;
    }

    @Override
    public void onRecv() {
        
    }
}
