/*
 * Decodes a room setting change that carries a category id integer and an on/off byte, read in
 * that order from the given offset.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 修改房间配置
 *
 *
 */
public class BMInMsgOPCateCast extends BMInMsg {

    public BMInMsgOPCateCast() {
        super();
    }

    /**
     * <p>p3 = 类别id</p>
     * 常量CATE_INFO_SYS
     * 常量CATE_INFO_PUB
     * 常量CATE_INFO_MGR
     * 等
     * <p>p4 = 开关</p>
     * 0：开；1：关
     */
    public BMInteger P3 = new BMInteger(0);

    public BMByte P4 = new BMByte((byte) 0);

    /**
     * Returns the index after P4, which tells the caller where this message's bytes end.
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

    /**
     * Nothing happens on receipt.
     */
    @Override
    public void onRecv() {}
}
