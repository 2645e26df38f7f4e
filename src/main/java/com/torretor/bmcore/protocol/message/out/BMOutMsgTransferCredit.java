/*
 * Builds a credit transfer message tagged BMO_TRANSFERCREDIT. P1 and P2 hold the two group ids,
 * and the body carries P3 through P7 in a fixed order. The constructor fixes P7 at zero, while P3
 * to P6 come only from setters and must all be set before encodeBody runs.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgTransferCredit extends BMOutCrcMsg {

    public BMInteger P3;
    public BMInteger P4;
    public BMString P5;
    public BMInteger P6;
    public BMInteger P7;

    public BMOutMsgTransferCredit() {
        this.order = new BMInteger(Order.BMO_TRANSFERCREDIT);
        P7 = new BMInteger(0);
    }

    public void setP1MyUgid(int p1GroupId) {
        P1 = new BMInteger(p1GroupId);
    }

    public void setP2TargetUgid(int p2GroupId) {
        P2 = new BMInteger(p2GroupId);
    }

    public void setP3MyUid(int p3MyId) {
        P3 = new BMInteger(p3MyId);
    }

    public void setP4Number(int p4Number) {
        P4 = new BMInteger(p4Number);
    }

    public void setP5TransferMessage(String p5TranferMsg) {
        P5 = new BMString(p5TranferMsg);
    }

    public void setP6PubOrPri(int p6PubOrPri) {

        P6 = new BMInteger(p6PubOrPri);
    }

    @Override
    public int encodeBody(byte[] destBuffer, int pos) {
        // Body layout is the four-byte P3 and P4, then the length-prefixed P5 string, then the
        // four-byte P6 and P7, each integer little-endian.
        int newPos = P3.encode(destBuffer, pos);
        newPos = P4.encode(destBuffer, newPos);
        newPos = P5.encode(destBuffer, newPos);
        newPos = P6.encode(destBuffer, newPos);
        return P7.encode(destBuffer, newPos);
    }
}
