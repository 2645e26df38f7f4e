/*
 * Decodes a location-change message whose body is one string, the location in P3, which
 * getP3Location returns; len is unused and onRecv is empty.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgChangeLocation extends BMInMsg {
    public BMString P3; /* location */

    public BMInMsgChangeLocation() {
        P3 = new BMString("");
    }

    public String getP3Location(){
    	return P3.content;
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
