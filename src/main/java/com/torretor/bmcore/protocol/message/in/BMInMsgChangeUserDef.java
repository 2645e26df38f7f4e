/*
 * Has no body: decode returns the offset unchanged, leaving only the header's order, P1 and P2 as
 * content.
 */
package com.torretor.bmcore.protocol.message.in;

public class BMInMsgChangeUserDef extends BMInMsg {
    public BMInMsgChangeUserDef() {
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        return offset;
    }

    @Override
    public void onRecv() {
        
    }
}
