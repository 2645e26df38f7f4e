/*
 * Builds the set-restrict operation: P1 carries its order code, P2 the sender's uid, P3 the target
 * uid and P4 a one-byte restrict flag.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPSetRestrict extends BMOutMsgOP {

	public BMByte P4;

	public BMOutMsgOPSetRestrict() {
		P1 = new BMInteger(Order.BMO_OP_SETRESTRICT);
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	/**
	 * Only the low 8 bits survive the cast; for example, 1 stays 1, but 257 becomes 1.
	 */
	public void setP4IsRestrict(int isRestrict) {
		P4 = new BMByte((byte) isRestrict);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
