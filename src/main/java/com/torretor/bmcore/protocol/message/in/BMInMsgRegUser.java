/*
 * Decodes two consecutive strings, P3 then P4, advancing a shared offset so that P4 starts where
 * P3 ended.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgRegUser extends BMInMsg {
    public BMString P3 = new BMString("");
    public BMString P4 = new BMString("");

    @Override
    public void onRecv() {

    }

    @Override
    public int decode(byte[] buff, int offset, int len) {
        int off = offset;
        //解析第一部分
        off = P3.decode(buff, off);
        off = P4.decode(buff, off);

        // This is the position after P4, where any data following this body begins.
        return off;
    }
}
