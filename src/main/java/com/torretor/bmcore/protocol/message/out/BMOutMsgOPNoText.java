/*
 * Builds the no-text operation aimed at one user: P1 is its fixed order code, P2 the sender's uid
 * and P3 the target uid.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPNoText extends BMOutMsgOP {

	public BMOutMsgOPNoText() {
		P1 = new BMInteger(Order.BMO_OP_NOTEXT);
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		return _offset;
	}
}
