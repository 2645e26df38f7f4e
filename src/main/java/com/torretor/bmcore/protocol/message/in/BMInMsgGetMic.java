/*
 * Decodes a microphone-grab message: the header's P1 and P2 give the user ids returned by the two
 * getters, and the body adds two integers, P3 then P4.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

public class BMInMsgGetMic extends BMInMsg {
    public BMInteger P3;
    public BMInteger P4;
    
    public int getP1GetMicUserId(){
    	return P1.content;
    }
    
    public int getP2RelMicUserId(){
    	return P2.content;
    }

    public BMInMsgGetMic() {
        P3 = new BMInteger(0);
        P4 = new BMInteger(0);
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        offset = P3.decode(data, offset);
        offset = P4.decode(data, offset);
        return offset;
    }
    
    @Override
    public String toString() {
        // super.toString is Object's default, since neither BMInMsg nor BMMessage overrides it, so
        // the text begins with the class name and hash.
        return super.toString() + "; p3 = " + P3 + "; p4 = " + P4;
    }

    @Override
    public void onRecv() {
    }
}
