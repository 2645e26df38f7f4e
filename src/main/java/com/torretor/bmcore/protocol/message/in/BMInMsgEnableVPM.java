/*
 * Reads one string into P3 from the body and returns the offset after it; len is not consulted and
 * onRecv is empty.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgEnableVPM extends BMInMsg {
    public BMString P3;

    public BMInMsgEnableVPM() {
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
