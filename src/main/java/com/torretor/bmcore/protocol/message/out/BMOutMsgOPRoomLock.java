/*
 * Builds the room-lock operation: P1 carries its order code, P2 and P3 both carry the sender's own
 * uid, and P4 the password string.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPRoomLock extends BMOutMsgOP {

	public BMString P4;

	public BMOutMsgOPRoomLock() {
		P1 = new BMInteger(Order.BMO_OP_ROOMLOCK); // lock room
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3MyUid(int myUid) {
		P3 = new BMInteger(myUid);
	}

	/**
	 * P4 stays null until this runs, and encodeBody dereferences it.
	 */
	public void setP4Password(String password) {
		P4 = new BMString(password);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset= P4.encode(data, _offset);
		return _offset;
	}
}
