/*
 * The message has no body: decode returns its offset argument untouched, and onRecv does nothing.
 */
package com.torretor.bmcore.protocol.message.in;

public class BMInMsgQuitVPM extends BMInMsg{
    @Override
    public void onRecv() {

    }

    @Override
    public int decode(byte[] buff, int offset, int len) {
        return offset;
    }
}
