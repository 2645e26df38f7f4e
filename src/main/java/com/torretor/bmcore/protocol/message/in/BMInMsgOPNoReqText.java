/*
 * Decodes the one integer, a user id, of a text-ban toggle message.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 禁/解禁文字
 *
 *
 */
public class BMInMsgOPNoReqText extends BMInMsg {

    public BMInMsgOPNoReqText() {
        super();
    }

    /**
     * <p>p3 = 用户id</p>
     */
    public BMInteger P3 = new BMInteger(0);

    /**
     * Reads P3 from offset and returns the index just past it. Nothing else follows in this
     * payload.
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
