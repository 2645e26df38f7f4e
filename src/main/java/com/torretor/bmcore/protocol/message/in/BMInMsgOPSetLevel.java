/*
 * Decodes a level change: a target user id integer, a new level byte and a privilege string. Each
 * value is exposed through a getter that returns the decoded content.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

/**
 * 设置用户等级
 *
 *
 */
public class BMInMsgOPSetLevel extends BMInMsg {

    public BMInMsgOPSetLevel() {
        super();
    }

    /**
     * Meaningful only after decode has run. Before that it reflects the initial field built below.
     */
    public int getP3TargetUserId() {
        return P3.content;
    }

    public byte getP4NewLevel() {
        return P4.content;
    }

    public String getP5Privilege() {
        return P5.content;
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = 新的level值</p>
     * <p>p5 = 权限字符串</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMByte P4 = new BMByte(0);

    public BMString P5 = new BMString("");

    /**
     * Reads the three fields in wire order and returns the index past P5.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        startIdx = P5.decode(src, startIdx);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = " + P3 + "; p4 = " + P4 + "; p5 = " + P5;
    }

    @Override
    public void onRecv() {}
}
