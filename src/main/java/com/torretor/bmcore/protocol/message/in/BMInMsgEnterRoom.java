/*
 * Has no body: decode returns the offset unchanged; the header alone describes the event.
 */
package com.torretor.bmcore.protocol.message.in;

/** 进入房间的消息 */
public class BMInMsgEnterRoom extends BMInMsg {
    public BMInMsgEnterRoom() {
    }

	@Override
	public int decode(byte[] data, int offset, int len) {
		return offset;
	}

	@Override
	public void onRecv() {
		
	}

}
