/*
 * Builds the operation that sets a user's first extension value, an int: P1 is its order code, P2
 * the sender's uid, P3 the target uid and P4 the value.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPSetExtData1 extends BMOutMsgOP {

	public BMInteger P4;

	public BMOutMsgOPSetExtData1() {
		P1 = new BMInteger(Order.BMO_OP_SETEXTDATA1); // set extern data
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	public void setP4ExtData1(int extData1) {
		P4 = new BMInteger(extData1);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
