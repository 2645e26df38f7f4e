/*
 * Builds an outgoing voice packet tagged BMO_VOICE from a sequence number in P1 and raw audio
 * bytes in P3. No setter here touches P2.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMByteArray;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgVoice extends BMOutMsg {

    private BMByteArray P3;

    public BMOutMsgVoice() {
        this.order = new BMInteger(Order.BMO_VOICE);
    }

    public void setP1MySeq(int p1MySeq) {
        this.P1 = new BMInteger(p1MySeq);
    }

    public void setP3VoiceData(byte[] p3data) {
        this.P3 = new BMByteArray(p3data);
    }

    @Override
    public int encodeBody(byte[] destBuffer, int pos) {
        // Copies the stored audio bytes with no length prefix, so setP3VoiceData must run first.
        return P3.encode(destBuffer, pos);
    }
}
