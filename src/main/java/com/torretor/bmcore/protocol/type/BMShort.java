/*
 * Holds a short encoded and decoded as two little-endian bytes. Each call returns the position
 * after them.
 */
package com.torretor.bmcore.protocol.type;

public class BMShort {

    public short content;

    public BMShort(short content) {
        this.content = content;
    }

    public int encode(byte[] destBuffer, int pos) {

        destBuffer[pos++] = (byte) (content >>> (0 * 8));
        destBuffer[pos++] = (byte) (content >>> (1 * 8));
        return pos;
    }

    public int decode(byte[] srcBuffer, int pos) {

        // The cast back to short restores the sign, so bytes FF FF decode to -1.
        content = (short) ((0xFF & srcBuffer[pos++]) |
                (0xFF & srcBuffer[pos++]) << (1 * 8));
        return pos;
    }

    public String toString() {
        return content + "";
    }
}
