/*
 * Decodes a room topic change, an integer then the topic string, and writes the decoded topic to
 * the debug log under the tag BMIn.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;
import com.torretor.common.util.log.LogUtils;

/**
 * 修改房间话题
 *
 *
 */
public class BMInMsgOPSetTopic extends BMInMsg {

    public BMInMsgOPSetTopic() {
        super();
    }

    /**
     * <p>p3 = 目标用户id</p>
     * <p>p4 = 房间临时话题</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMString P4 = new BMString("");

    /**
     * The log call follows both reads, so it prints the topic just decoded rather than the field's
     * initial value.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        LogUtils.d("BMIn", "topic = " + P4.content);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = " + P3 + "; p4 = " + P4;
    }

    @Override
    public void onRecv() {}
}
