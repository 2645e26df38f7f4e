/*
 * Builds an outgoing text message: P1 and P2 take the sender and target ids, and the body is the
 * UTF-8 string in P3, which is logged on encoding.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;
import com.torretor.common.util.log.LogUtils;

public class BMOutMsgText extends BMOutCrcMsg {

    public BMString P3;

    public void setP1MyUid(int p1) {
        this.P1 = new BMInteger(p1);
    }

    public void setP2TargetUid(int p2) {
        this.P2 = new BMInteger(p2);
    }

    public void setP3Content(String p3) {
        this.P3 = new BMString(p3);
    }

    @Override
    public int encodeBody(byte[] destBuffer, int pos) {
        // P3 must be set first. Its encode returns -1 when the text reaches 65535 UTF-8 bytes, and
        // that value is passed straight back.
        int newPos = P3.encode(destBuffer, pos);
        LogUtils.d("Encode", "P3=" + P3 + "; P2 = " + P2 + "; P1 = " + P1);
        return newPos;
    }
}
