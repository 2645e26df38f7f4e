/*
 * Builds the operation that sets a user's second extension value, a string, unlike the int used by
 * the first: P1 is its order code, P2 the sender's uid, P3 the target.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPSetExtData2 extends BMOutMsgOP {

	public BMString P4;

	public BMOutMsgOPSetExtData2() {
		P1 = new BMInteger(Order.BMO_OP_SETEXTDATA2);  // set extern data
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	public void setP4ExtData2(String extData2) {
		P4 = new BMString(extData2);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
