/*
 * Builds a message tagged BMO_VPM that carries only the sender and target ids in P1 and P2.
 * encodeBody writes nothing, so pos comes back unchanged.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgVPM extends BMOutCrcMsg {

    public BMOutMsgVPM() {
        this.order = new BMInteger(Order.BMO_VPM);
    }

    public void setP1MyUid(int p1MyUid) {
        P1 = new BMInteger(p1MyUid);
    }

    public void setP2TargetUid(int p2TargetUid) {
        P2 = new BMInteger(p2TargetUid);
    }

    @Override
    public int encodeBody(byte[] destBuffer, int pos) {
        return pos;
    }
}
