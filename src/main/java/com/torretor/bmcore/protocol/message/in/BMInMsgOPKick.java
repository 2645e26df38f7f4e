/*
 * Decodes a kick notice that carries the target user id and a reason string, read one after the
 * other from the given offset.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 剔除用户
 * 会接收到被踢的通知，发送端会收到被踢的通知和db_code = 0的异常信息。
 */
public class BMInMsgOPKick extends BMInMsg {

    public BMInMsgOPKick() {
        super();
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = 被踢理由</p>
     */
    public BMInteger P3 = new BMInteger(0);
    public BMString P4 = new BMString("");

    /**
     * The reason string is read last, starting at the index P3 returned. The method hands back the
     * index past the reason text.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = " + P3 + "; p4 = " + P4;
    }

    @Override
    public void onRecv() {}
}
