/*
 * Has no body: decode returns the offset unchanged; getUserSeqInRoom simply returns the header's
 * P1.
 */
package com.torretor.bmcore.protocol.message.in;

public class BMInMsgGetShowMeeting extends BMInMsg {

    @Override
    public int decode(byte[] data, int offset, int len) {
        return offset;
    }

    /**
     * 获取用户在房间中的序号
     */
    public int getUserSeqInRoom() {
        return P1.content;
    }
    
    @Override
    public void onRecv() {

    }
}
