/*
 * Builds the move-user operation: P1 is its fixed order code, P2 the sender's uid, P3 the user
 * being moved and P4 the destination room id.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPMoveUser extends BMOutMsgOP {

	public BMInteger P4;

	public BMOutMsgOPMoveUser() {
		P1 = new BMInteger(Order.BMO_OP_MOVEUSER);
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	public void setP4ToRoomId(int toRoomId) {
		P4 = new BMInteger(toRoomId);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset =  P4.encode(data, _offset);
		return _offset;
	}
}
