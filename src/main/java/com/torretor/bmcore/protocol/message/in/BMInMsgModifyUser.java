/*
 * Reads two strings from the body, first P3 and then P4, and returns the offset after the second;
 * len is not used.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgModifyUser extends BMInMsg {
    public BMString P3;
    public BMString P4;
    
    public BMInMsgModifyUser() {
        P3 = new BMString("");
        P4 = new BMString("");
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        offset = P3.decode(data, offset);
        offset = P4.decode(data, offset);
        return offset;
    }

    @Override
    public void onRecv() {
        
    }
}
