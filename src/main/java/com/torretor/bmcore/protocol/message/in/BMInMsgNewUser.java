/*
 * Decodes a new-user announcement with thirteen body fields, P3 to P15, mixing integers, bytes and
 * strings. Each decode call advances the offset past its value, so the reads must stay in wire
 * order. The constructor gives every field a zero or empty default.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgNewUser extends BMInMsg {
    public BMInteger P3;
    public BMByte P4;
    public BMByte P5;
    public BMInteger P6;
    public BMInteger P7;
    public BMString P8;
    public BMString P9;
    public BMByte P10;
    public BMInteger P11;
    public BMByte P12;
    public BMString P13;
    public BMByte P14;
    public BMString P15;

    public BMInMsgNewUser() {
        P3 = new BMInteger(0);
        P4 = new BMByte((byte)0);
        P5 = new BMByte((byte)0);
        P6 = new BMInteger(0);
        P7 = new BMInteger(0);
        P8 = new BMString("");
        P9 = new BMString("");
        P10 = new BMByte((byte)0);
        P11 = new BMInteger(0);
        P12 = new BMByte((byte)0);
        P13 = new BMString("");
        P14 = new BMByte((byte)0);
        P15 = new BMString("");
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        // Field types in order: int, byte, byte, int, int, string, string, byte, int, byte,
        // string, byte, string; one change here misaligns every later field.
        offset = P3.decode(data, offset);
        offset = P4.decode(data, offset);
        offset = P5.decode(data, offset);
        offset = P6.decode(data, offset);
        offset = P7.decode(data, offset);
        offset = P8.decode(data, offset);
        offset = P9.decode(data, offset);
        offset = P10.decode(data, offset);
        offset = P11.decode(data, offset);
        offset = P12.decode(data, offset);
        offset = P13.decode(data, offset);
        offset = P14.decode(data, offset);
        offset = P15.decode(data, offset);
        return offset;
    }

    @Override
    public void onRecv() {
        
    }
}
