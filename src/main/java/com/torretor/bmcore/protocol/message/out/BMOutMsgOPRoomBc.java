/*
 * Builds a room broadcast: the constructor fixes P1 to its order code and P2 to 0, so there is no
 * sender-uid setter; the setters fill type, sender ugid, nickname and message.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPRoomBc extends BMOutMsgOP {

	public BMInteger P4;
	public BMString P5;
	public BMString P6;

	public BMOutMsgOPRoomBc() {
		P1 = new BMInteger(Order.BMO_OP_ROOMBC);  // roomBC
		P2 = new BMInteger(0);
	}

	public void setP3Type(int type) {
		P3 = new BMInteger(type);
	}

	public void setP4MyUgid(int myUgid) {
		P4 = new BMInteger(myUgid);
	}

	public void setP5Nickname(String nickname) {
		P5 = new BMString(nickname);
	}

	public void setP6Message(String message) {
		P6 = new BMString(message);
	}


	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		_offset = P5.encode(data, _offset);
		_offset = P6.encode(data, _offset);
		return _offset;
	}
}
