/*
 * Decodes a numeric custom user value: an integer attribute id and an integer value.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 设置用户自定义数值
 *
 *
 */
public class BMInMsgOPSetUserDef extends BMInMsg {

    public BMInMsgOPSetUserDef() {
        super();
    }

    /**
     * <p>p3 = 属性ID</p>
     * <p>p4 = 属性数值</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMInteger P4 = new BMInteger(0);

    /**
     * Both fields are integers, so the call order alone decides which is the id and which is the
     * value. Returns the index past P4.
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
