/*
 * Holds a string stored as a two-byte little-endian UTF-8 byte length followed by the UTF-8 bytes,
 * and read back the same way. Both encode and decode return the position after the string, or -1
 * when the length or the buffer bounds do not fit, so callers must check for -1.
 */
package com.torretor.bmcore.protocol.type;

import com.torretor.common.util.log.LogUtils;

import java.io.UnsupportedEncodingException;

public class BMString {

    public String content;

    public BMString(String content) {
        this.content = content;
    }

    public int encode(byte[] destBuffer, int pos) {
        // A null string encodes as length zero and therefore decodes as an empty string.
        int contentLen = 0;
        if (content != null) {
            try {
                contentLen = content.getBytes("utf-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Lengths of 65535 bytes or more return -1 and write nothing.
        if (contentLen < 65535) {
            // For example, a 300-byte string writes 2C and then 01.
            destBuffer[pos++] = (byte) (contentLen);
            destBuffer[pos++] = (byte) (contentLen >> 8);

            if (contentLen > 0) {
                try {
                    System.arraycopy(content.getBytes("utf-8"), 0, destBuffer, pos, contentLen);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            pos += contentLen;
            return pos;
        } else {
            LogUtils.e("Encode", "Illegal Message.");
            return -1;
        }
    }

    public int decode(byte[] srcBuffer, int pos) {

        // Both length bytes must lie inside the buffer before they are read.
        if (pos < 0 || pos + 2 > srcBuffer.length) {
            LogUtils.e("Decode", "Illegal Message.");
            return -1;
        }
        int strLen = (srcBuffer[pos++] & 0xFF) | (srcBuffer[pos++] & 0xFF) << (1 * 8);
        // Rejects a length larger than the number of bytes left after the prefix.
        if (strLen > srcBuffer.length - pos) {
            LogUtils.e("Decode", "Illegal Message.");
            return -1;
        }

        byte[] strBuffer = new byte[strLen];
        System.arraycopy(srcBuffer, pos, strBuffer, 0, strLen);
        pos += strLen;
        try {
            content = new String(strBuffer, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtils.e("Decode", "Illegal Message.");
            return -1;
        }
        return pos;
    }

    public String toString() {
        return content;
    }
}
