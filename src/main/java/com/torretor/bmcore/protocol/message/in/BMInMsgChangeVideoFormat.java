/*
 * Decodes a video-format change carrying two integers, width in P3 and height in P4, read in that
 * order. The getters return them unchanged; swapping the two reads would swap width and height.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

public class BMInMsgChangeVideoFormat extends BMInMsg {
    public BMInteger P3;/* Video width */
    public BMInteger P4;/* Video height */
    public BMInMsgChangeVideoFormat() {
        P3 = new BMInteger(0);
        P4 = new BMInteger(0);
    }
    
    public int getP4VideoHeight(){
    	return P4.content;
    }

    public int getP3VideoWidth(){
    	return P3.content;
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
