/*
 * Builds the show-meeting operation: P1 is its order code, P2 and P3 both hold the sender's own
 * uid, and P4 is a one-byte meeting flag.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPShowMeeting extends BMOutMsgOP {

	public BMByte P4;

	public BMOutMsgOPShowMeeting() {
		P1 = new BMInteger(Order.BMO_OP_SHOWMEETING);
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3MyUid(int myUid) {
		P3 = new BMInteger(myUid);
	}

	/**
	 * The cast keeps only the low byte, so 0 and 1 pass through unchanged, while 256 would become
	 * 0.
	 */
	public void setP4IsMeeting(int isMeeting) {
		P4 = new BMByte((byte) isMeeting);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
