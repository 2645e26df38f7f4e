/*
 * Decodes a user info reply: a user id integer followed by two strings. It writes every decoded
 * value, inherited P1 and P2 included, to the debug log.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;
import com.torretor.common.util.log.LogUtils;

/**
 * 获取用户详细信息
 *
 *
 */
public class BMInMsgOPQueryInfo extends BMInMsg {

    public BMInMsgOPQueryInfo() {
        super();
    }



    /**
     * <p>p3 = 用户id</p>
     */
    public BMInteger P3 = new BMInteger(0);

    public BMString P4 = new BMString("");

    public BMString P5 = new BMString("");

    /**
     * The log call comes only after all three fields are read, so it shows their decoded values.
     * Returns the index past P5.
     */
    @Override
    public int decode(byte[] src, int offset, int length) {
        int startIdx = offset;
        startIdx = P3.decode(src, startIdx);
        startIdx = P4.decode(src, startIdx);
        startIdx = P5.decode(src, startIdx);
        LogUtils.d("devuser","InMsgOPQueryInfo : P1="+P1+"; P2="+P2+"; P3="+P3+"; P4="+P4+"; P5="+P5);
        return startIdx;
    }

    @Override
    public String toString() {
        return super.toString() + "; p3 = "+P3+"; p4 = "+P4+"; p5 = "+P5;
    }

    @Override
    public void onRecv() {}
}
