/*
 * Heartbeat with no body: decode returns the offset unchanged and onRecv does nothing.
 */
package com.torretor.bmcore.protocol.message.in;

public class BMInMsgHearBeat extends BMInMsg {
    public BMInMsgHearBeat() {}

    @Override
    public int decode(byte[] data, int offset, int len) {
        return offset;
    }

    @Override
    public void onRecv() {
        
    }
}
