/*
 * Builds a network test message tagged BMO_TESTNET with P1 and P2 fixed at zero and no body bytes,
 * so nothing needs setting before it is encoded.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgTestNet extends BMOutCrcMsg {

    public BMOutMsgTestNet() {
        this.order = new BMInteger(Order.BMO_TESTNET);
        P1 = new BMInteger(0);
        P2 = new BMInteger(0);
    }

    @Override
    public int encodeBody(byte[] destBuffer, int pos) {
        return pos;
    }
}
