/*
 * Decodes one integer, a target id, from the given offset. Receipt triggers nothing.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

public class BMInMsgOPVPM extends BMInMsg {

    public BMInMsgOPVPM() {
        super();
    }

    /**
     * <p>p3 = 目标id，-1表示所有人发</p>
     */
    public BMInteger P3 = new BMInteger(0);

    /**
     * Returns the index just past P3, the only field of this payload.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = " + P3;
    }

    @Override
    public void onRecv() {}
}
