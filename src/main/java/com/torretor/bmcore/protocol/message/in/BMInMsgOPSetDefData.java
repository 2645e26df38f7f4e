/*
 * Decodes a custom user attribute setting whose value travels as a string, keyed by an integer
 * attribute id.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 设置用户自定义属性
 *
 *
 */
public class BMInMsgOPSetDefData extends BMInMsg {

    public BMInMsgOPSetDefData() {
        super();
    }

    /**
     * <p>p3 = 属性id</p>
     * <p>p4 = 属性数值</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMString P4 = new BMString("");

    /**
     * Reads the id, then the value, and returns the index past the value. The value stays text and
     * is not parsed here.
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
        return super.toString() + "; p3 = "+P3+"; p4 = " + P4;
    }

    @Override
    public void onRecv() {}
}
