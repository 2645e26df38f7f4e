/*
 * Carries a broadcast whose body is one string: decode reads it into P3 and returns the offset
 * after it, ignoring len; onRecv does nothing.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgBroadcast extends BMInMsg {
    public BMString P3;

    public BMInMsgBroadcast() {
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
