/*
 * Holds an operation message with one integer field P3, which decode never reads; decode returns
 * the offset unchanged.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.common.util.log.LogUtils;

public class BMInMsgOP extends BMInMsg {
    public BMInteger P3;

    public BMInMsgOP() {
        P3 = new BMInteger(0);
    }

    /**
     * Unlike the static method in BMInMsg, this one only logs the type and returns null.
     */
    public BMInMsgOP getOPInstance(int type)
    {
    	LogUtils.d("hjinz", "InMsgOP P1 = "+type);
    	return null;
    }
    
    @Override
    public int decode(byte[] data, int offset, int len) {
        return offset;
    }

    @Override
    public void onRecv() {
        
    }
}
