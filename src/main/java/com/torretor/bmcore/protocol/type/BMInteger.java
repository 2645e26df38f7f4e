/*
 * Holds a 32-bit int that encodes and decodes as four little-endian bytes. Each call returns the
 * position after those bytes.
 */
package com.torretor.bmcore.protocol.type;

public class BMInteger {

    public int content;

    public BMInteger(int content) {
        this.content = content;
    }

    public int encode(byte[] destBuffer, int pos) {

        // Writes the low byte first, so 0x01020304 becomes 04, 03, 02, 01.
        destBuffer[pos++] = (byte) (content >>> (0 * 8));
        destBuffer[pos++] = (byte) (content >>> (1 * 8));
        destBuffer[pos++] = (byte) (content >>> (2 * 8));
        destBuffer[pos++] = (byte) (content >>> (3 * 8));
        return pos;
    }

    public int decode(byte[] srcBuffer, int pos) {

        // Masking with 0xFF stops sign extension, so a byte of 0xFF adds 255 rather than -1.
        content = (0xFF & srcBuffer[pos++]) |
                (0xFF & srcBuffer[pos++]) << (1 * 8) |
                (0xFF & srcBuffer[pos++]) << (2 * 8) |
                (0xFF & srcBuffer[pos++]) << (3 * 8);
        return pos;
    }

    public String toString() {
        return content + "";
    }
}
