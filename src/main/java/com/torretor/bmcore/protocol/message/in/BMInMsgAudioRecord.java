/*
 * Holds a voice payload in P3, a byte-array field built with capacity MAX_LEN (850). decode passes
 * the whole body length to it, and the getters expose the decoded bytes.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByteArray;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMInMsgAudioRecord extends BMInMsg {
    private static final int MAX_LEN = 850;
    
    public BMByteArray P3; 
    
    public BMInMsgAudioRecord() {
        P3 = new BMByteArray(MAX_LEN);
    }
    
    public byte[] getVoiceData(){
    	return P3.content;
    }
    
    public void setVoiceData(byte content[]) {
    }
    
    public int getVoiceDataLength(){
    	return P3.content.length;
    }
    
    /**
     * Replaces P1 with a new holder rather than changing the header's value in place.
     */
    public void setUserSeq(int uid) {
        P1 = new BMInteger(uid);
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        // len is handed to the byte array here, unlike the string-bodied messages, which ignore
        // it.
        offset = P3.decode(data, offset, len);
        return offset;
    }
    /** 消息处理函数 */
    public void onRecv() {
    }
}
