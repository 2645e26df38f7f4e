/*
 * Holds one byte-array field sized by MAX_LEN 850, which decode fills from buff, offset and len;
 * the getters return the stored array and its length.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByteArray;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMInMsgVoice extends BMInMsg{
    private static final int MAX_LEN = 850;
    public BMByteArray P3 = new BMByteArray(MAX_LEN);


    public void setUserSeq(int userSeq){
        // Replaces the inherited P1 with a new BMInteger holding userSeq instead of altering the
        // existing object.
        P1 = new BMInteger(userSeq);
    }


    public byte[] getVoiceData() {
        return P3.content;
    }

    public int getVoiceDataLength() {
        return P3.content.length;
    }

    @Override
    public void onRecv() {

    }


    @Override
    public int decode(byte[] buff, int offset, int len) {
        // All of decode's work is delegated to P3, and its returned offset is passed through
        // unchanged.
        return P3.decode(buff, offset, len);
    }

    public void setVoiceData(byte[] data){
    }
}
