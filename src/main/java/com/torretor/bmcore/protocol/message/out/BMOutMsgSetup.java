/*
 * Builds an outgoing setup message tagged BMO_SETUP. All of its data sits in the integer fields P1
 * and P2, which are filled through the two setters.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgSetup extends BMOutCrcMsg {

    public BMOutMsgSetup() {
        this.order = new BMInteger(Order.BMO_SETUP);
    }

    public void setP1Type(int p1Type) {
        P1 = new BMInteger(p1Type);
    }

    public void setP2Value(int p2Value) {
        P2 = new BMInteger(p2Value);
    }

    @Override
    public int encodeBody(byte[] destBuffer, int pos) {
        // The body is empty, so pos comes back unchanged.
        return pos;
    }
}
