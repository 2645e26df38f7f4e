/*
 * Decodes thirteen fields, P3 to P15, mixing integers, bytes and strings, from an incoming message
 * body. One offset is carried through every field's decode, each resuming where the last stopped,
 * and the method returns the position after P15. No state is kept beyond the public fields, and
 * onRecv does nothing.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgUser extends BMInMsg{
    public BMInteger P3 = new BMInteger(0);
    public BMByte P4 = new BMByte((byte)0);
    public BMByte P5 = new BMByte((byte)0);
    public BMInteger P6 = new BMInteger(0);
    public BMInteger P7 = new BMInteger(0);
    public BMString P8 = new BMString("");
    public BMString P9 = new BMString("");
    public BMByte P10 = new BMByte((byte)0);
    public BMInteger P11 = new BMInteger(0);
    public BMByte P12 = new BMByte((byte)0);
    public BMString P13 = new BMString("");
    public BMByte P14 = new BMByte((byte)0);
    public BMString P15 = new BMString("");

    @Override
    public void onRecv() {

    }


    @Override
    public int decode(byte[] buff, int offset, int len) {
        // Reading starts at the caller's offset. The calls follow declaration order, which is the
        // order the bytes are laid out in, so inserting or reordering a call shifts every later
        // field.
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
        off = P13.decode(buff, off);
        off = P14.decode(buff, off);
        off = P15.decode(buff, off);

        // The returned value is the offset after P15, which tells the caller where this body
        // ended.
        return off;
    }
}
