/*
 * Holds a raw byte block. It encodes with no length field and decodes as the span between two
 * positions, capped at maxLen.
 */
package com.torretor.bmcore.protocol.type;

public class BMByteArray {

    private int maxLen;
    public byte[] content;//data

    public BMByteArray(int maxLen) {
        this.maxLen = maxLen;
    }

    /**
     * Copies the input so that later changes to the caller's array don't affect it. A null input
     * leaves content null.
     */
    public BMByteArray(byte[] content) {
        if (content != null) {
            this.content = new byte[content.length];
            System.arraycopy(content, 0, this.content, 0, this.content.length);
        }
    }

    public int encode(byte[] destBuffer, int pos) {
        int len = content.length;
        System.arraycopy(content, 0, destBuffer, pos, len);
        return (pos + len);
    }

    public int decode(byte[] srcBuffer, int begin, int end) {
        int len = end - begin;
        // With maxLen 100 and a 150-byte span, only 100 bytes are read and begin + 100 is
        // returned.
        if (len > maxLen) {
            len = maxLen;
        }
        content = new byte[len];
        System.arraycopy(srcBuffer, begin, content, 0, len);
        return (begin + len);
    }

    public String toString() {
        return "length = " + (content != null ? content.length : 0);
    }
}
