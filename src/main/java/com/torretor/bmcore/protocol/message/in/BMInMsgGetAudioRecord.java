/*
 * Reads two integers, P3 then P4, from the body; the user's room sequence number comes from the
 * header's P1. decodeHead's switch never creates this class.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;

public class BMInMsgGetAudioRecord extends BMInMsg {
    public BMInteger P3;
    public BMInteger P4;
    
/**
 * 获取用户在房间中的序号
 */
    public int getUserSeqInRoom() {
        return P1.content;
    }

    public BMInMsgGetAudioRecord() {
        P3 = new BMInteger(0);
        P4 = new BMInteger(0);
    }

    @Override
    public int decode(byte[] data, int offset, int len) {
        offset = P3.decode(data, offset);
        offset = P4.decode(data, offset);
        return offset;
    }
    /** 消息处理函数 */
    public void onRecv() {

    }
}
