/*
 * Builds the set-name operation: P1 is its order code, P2 the sender's uid, P3 the user being
 * renamed and P4 the new nickname as a string.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPSetName extends BMOutMsgOP {

	public BMString P4;

	public BMOutMsgOPSetName() {
		P1 = new BMInteger(Order.BMO_OP_SETNAME); // set name
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	public void setP4NewNickname(String newNickname) {
		P4 = new BMString(newNickname);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
