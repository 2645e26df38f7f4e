/*
 * Decodes a nickname change: the target user id integer and the new name string, read back to
 * back.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 设置用户昵称
 *
 *
 */
public class BMInMsgOPSetName extends BMInMsg {


    public BMInMsgOPSetName() {
        super();
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = 新昵称</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMString P4 = new BMString("");

    /**
     * The name starts at the index P3 returned. The method returns the index after the name.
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
