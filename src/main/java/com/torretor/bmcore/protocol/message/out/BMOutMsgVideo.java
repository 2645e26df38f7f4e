/*
 * Builds an outgoing video packet tagged BMO_VIDEO that extends BMOutMsg rather than BMOutCrcMsg.
 * P1 takes a sequence number, P2 an info value and P3 the raw frame bytes, and getters expose all
 * three.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMByteArray;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgVideo extends BMOutMsg {

    private BMByteArray P3;

    public BMOutMsgVideo() {
        this.order = new BMInteger(Order.BMO_VIDEO);
    }

    public void setP1Myseq(int p1Myseq) {
        this.P1 = new BMInteger(p1Myseq);
    }

    public void setP2Info(int p2Info) {
        this.P2 = new BMInteger(p2Info);
    }

    public void setP3VideoData(byte[] p3Data) {
        // The bytes are copied, so later changes to the caller's array do not reach the message.
        this.P3 = new BMByteArray(p3Data);
    }

    public BMInteger getP1() {
        return P1;
    }

    public BMInteger getP2() {
        return P2;
    }

    public BMByteArray getP3() {
        return P3;
    }

    @Override
    public int encodeBody(byte[] destBuffer, int pos) {
        // Writes the frame bytes raw with no length prefix. P3 must be set before this call.
        return P3.encode(destBuffer, pos);
    }
}
