/*
 * Decodes an error message whose body may hold one integer code in P3.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

public class BMInMsgError extends BMInMsg {
    BMInteger P3;



    public BMInMsgError() {
        P3 = new BMInteger(0);
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        // A zero-length body leaves P3 at 0 and the offset unchanged, so an error without a code
        // still decodes.
        if (len > 0) {
            offset = P3.decode(data, offset);
        }
        return offset;
    }

    @Override
    public void onRecv() {
        
    }
}
