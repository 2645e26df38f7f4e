/*
 * Decodes the one-integer payload of a stop-queued-mic command.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * 停止请求阶梯麦
 * 只有发言者才能执行这条命令
 */
public class BMInMsgOPClearNo extends BMInMsg {

    public BMInMsgOPClearNo() {
        super();
    }

    /**
     * <p>p3 = 想要去掉阶梯麦的用户的id，-1表示去掉所有用户</p>
     */
    public BMInteger P3 = new BMInteger(0);

    /**
     * Consumes only P3 and returns the index past it. With offset 0 the result equals the number
     * of bytes P3 occupies.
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
