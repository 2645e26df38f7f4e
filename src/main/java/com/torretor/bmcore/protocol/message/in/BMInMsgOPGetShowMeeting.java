/*
 * Decodes one integer, a meeting window id, from the given offset. Receipt triggers nothing.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 插入/删除会议窗口
 *
 *
 */
public class BMInMsgOPGetShowMeeting extends BMInMsg {

    public BMInMsgOPGetShowMeeting() {
        super();
    }

    /**
     * <p>p3 = 会议窗口id</p>
     */
    public BMInteger P3 = new BMInteger(0);

    /**
     * The returned index is offset plus however many bytes P3 reads, which is where any following
     * data begins.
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
