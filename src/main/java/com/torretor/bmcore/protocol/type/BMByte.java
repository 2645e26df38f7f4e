/*
 * Wraps one signed byte that encodes and decodes as exactly one buffer byte, returning the
 * position just past it.
 */
package com.torretor.bmcore.protocol.type;

public class BMByte {
    public byte content;

    public BMByte(byte content) {
        this.content = content;
    }

    public BMByte(int content) {
        // Keeps only the low eight bits, so 300 becomes 44.
        this((byte) content);
    }

    public int encode(byte[] destBuffer, int pos) {
        destBuffer[pos++] = (byte) (content >>> (0 * 8));
        return pos;
    }

    public int decode(byte[] srcBuffer, int pos) {
        content = (byte) (srcBuffer[pos++] & 0xFF);
        return pos;
    }

    public String toString() {
        return content + "";
    }
}
