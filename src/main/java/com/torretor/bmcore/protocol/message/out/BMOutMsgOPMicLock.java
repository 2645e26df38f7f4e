/*
 * Builds the mic-lock operation: P1 holds its fixed order code, P2 and P3 both take the sender's
 * own uid, and P4 is a one-byte lock flag.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPMicLock extends BMOutMsgOP {

	public BMByte P4;

	public BMOutMsgOPMicLock() {
		P1 = new BMInteger(Order.BMO_OP_MICLOCK); // lock desk
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3MyUid(int myUid) {
		P3 = new BMInteger(myUid);
	}

	/**
	 * The cast keeps only the low 8 bits, so 1 is sent as 1, but 256 would be sent as 0 and 255 as
	 * -1.
	 */
	public void setP4IsLock(int isLock) {
		P4 = new BMByte((byte) isLock);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		// Only P3 and P4 form the body, written in that order; P1 and P2 are not written here.
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
