/*
 * Decodes a window chat line: two integers then two strings, read back to back. Receipt adds no
 * handling.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 窗口聊天信息
 *
 *
 */
public class BMInMsgOPSiteBc extends BMInMsg {

    public BMInMsgOPSiteBc() {
        super();
    }

    /**
     * <p>p3 = 言论发出者ID</p>
     * <p>p4 = 用户等级(uLevel)</p>
     * <p>p5 = 消息域</p>
     * <p>p6 = 消息内容</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMInteger P4 = new BMInteger(0);

    public BMString P5 = new BMString("");

    public BMString P6 = new BMString("");

    /**
     * Each decode returns the next start index, so the strings can be read only after both
     * integers. Returns the index past P6.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        startIdx = P5.decode(src, startIdx);
        startIdx = P6.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = " + P3 + "; p4 = " + P4 + "; p5 = " + P5+"; p6 = "+P6;
    }

    @Override
    public void onRecv() {}
}
