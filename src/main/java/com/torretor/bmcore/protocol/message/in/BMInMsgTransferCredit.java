/*
 * Decodes four integers and one string, P3 to P7, from a message body by threading one offset
 * through each field's decode in turn. The returned offset points past P7.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgTransferCredit extends BMInMsg {
    public BMInteger P3 = new BMInteger(0); // Marrying userId
    public BMInteger P4 = new BMInteger(0); // all credit
    public BMString P5 = new BMString(""); // marrying nick name
    public BMInteger P6 = new BMInteger(0); // own credit
    public BMInteger P7 = new BMInteger(0); // marrying credit

    @Override
    public void onRecv() {

    }

    @Override
    public int decode(byte[] buff, int offset, int len) {
        // Each decode returns where the next field starts, so this call order is part of the
        // format.
        int off = offset;
        //解析第一部分
        off = P3.decode(buff, off);
        off = P4.decode(buff, off);
        off = P5.decode(buff, off);
        off = P6.decode(buff, off);
        off = P7.decode(buff, off);

        return off;
    }
}
