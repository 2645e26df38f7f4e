/*
 * Decodes the login reply body: two strings, bytes and integers, read in a fixed order from P3 to
 * P9. It then publishes P9 as the CRC scrambler that every message shares through
 * BMMessage.sCRCscrambler. That static stays null until a login reply has been decoded, so
 * anything reading it must run after this decode.
 */
package com.torretor.bmcore.protocol.message.in;

import android.util.Log;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgLogin extends BMInMsg {
    public BMString P3;
    public BMByte P4;
    public BMInteger P5;
    public BMInteger P6;
    public BMString P7;
    public BMByte P8;
    /** CRC Scrambler */
    public BMInteger P9;

    public BMInMsgLogin() {
        P3 = new BMString("");
        P4 = new BMByte((byte) 0);
        P5 = new BMInteger(0);
        P6 = new BMInteger(0);
        P7 = new BMString("");
        P8 = new BMByte((byte) 0);
        P9 = new BMInteger(0);
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        // Reading order is string, byte, int, int, string, byte, int; each call returns the offset
        // past its value.
        offset = P3.decode(data, offset);
        offset = P4.decode(data, offset);
        offset = P5.decode(data, offset);
        offset = P6.decode(data, offset);
        offset = P7.decode(data, offset);
        offset = P8.decode(data, offset);
        offset = P9.decode(data, offset);
        // Logs every decoded field at debug level with tag "Decode", through android.util.Log
        // rather than LogUtils.
        Log.d("Decode", "P3=" + P3 + ";P4:"+P4 +";P5:"+P5+";P6="+P6+";P7="+P7+";P8:"+P8+";P9="+P9);
        // The P9 holder object itself becomes the shared static, so a later login reply replaces
        // it for all messages.
        sCRCscrambler = P9;
        return offset;
    }

    @Override
    public String toString() {
        return "BMInMsgLogin{" +
               "P3=" + P3 +
               ", P4=" + P4 +
               ", P5=" + P5 +
               ", P6=" + P6 +
               ", P7=" + P7 +
               ", P8=" + P8 +
               ", P9=" + P9 +
               '}';
    }

    @Override
    public void onRecv() {
        
    }
}
