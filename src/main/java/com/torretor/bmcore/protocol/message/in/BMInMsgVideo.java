/*
 * Holds one byte-array field, P3, built with a maximum of 500. decode passes the whole buffer,
 * offset and length to that field, and the getters return its content array and the array's
 * length.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByteArray;

public class BMInMsgVideo extends BMInMsg{
    private static final int MAX_LEN = 500;
    public BMByteArray P3 = new BMByteArray(MAX_LEN);


    public byte[] getVideoData() {
        return P3.content;
    }

    public int getVideoDataLength() {
        return P3.content.length;
    }

    @Override
    public void onRecv() {

    }


    @Override
    public int decode(byte[] buff, int offset, int len) {
        // The field's own decode result is returned, so the caller gets the offset as BMByteArray
        // computes it.
        return P3.decode(buff, offset, len);
    }
}
