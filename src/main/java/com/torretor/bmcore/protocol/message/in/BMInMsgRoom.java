/*
 * Decodes ten fields from an incoming message body in this order: four integers, a byte, a string,
 * a byte and three more integers. Each field's decode takes the running offset and returns the
 * next one, and the final position goes back to the caller. onRecv is empty.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgRoom extends BMInMsg{
    public BMInteger P3 = new BMInteger(0);
    public BMInteger P4 = new BMInteger(0);
    public BMInteger P5 = new BMInteger(0);
    public BMInteger P6 = new BMInteger(0);
    public BMByte P7 = new BMByte((byte)0);
    public BMString P8 = new BMString("");
    public BMByte P9 = new BMByte((byte)0);
    public BMInteger P10 = new BMInteger(0);
    public BMInteger P11 = new BMInteger(0);
    public BMInteger P12 = new BMInteger(0);

    @Override
    public void onRecv() {

    }


    @Override
    public int decode(byte[] buff, int offset, int len) {
        // The field order here must match the byte layout, because swapping any two calls
        // misaligns every field after them.
        int off = offset;
        //解析第一部分
        off = P3.decode(buff, off);
        off = P4.decode(buff, off);
        off = P5.decode(buff, off);
        off = P6.decode(buff, off);
        off = P7.decode(buff, off);
        off = P8.decode(buff, off);
        off = P9.decode(buff, off);
        off = P10.decode(buff, off);
        off = P11.decode(buff, off);
        off = P12.decode(buff, off);

        return off;
    }
}
