/*
 * Decodes the single integer flag of a speak request. The class adds no behaviour on receipt.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 请求发言
 *
 *
 */
public class BMInMsgOPGetMic extends BMInMsg {

    /**
     * <p>p3 = 上下麦标志</p>
     * 1：请求发言；0：停止发言
     */
    public BMInteger P3 = new BMInteger(0);

    public BMInMsgOPGetMic() {
        super();
    }

    /**
     * Reads the flag from offset and returns the index after it, so the caller can continue past
     * this message.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = "+P3;
    }

    @Override
    public void onRecv() {}
}
