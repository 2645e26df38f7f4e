/*
 * decode consumes no body bytes and returns the offset it was given; onRecv is empty.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

//退出
public class BMInMsgQuitRoom extends BMInMsg{
    public BMString P3 = new BMString("");

    @Override
    public void onRecv() {

    }


    @Override
    public int decode(byte[] buff, int offset, int len) {
        return offset;
    }
}
