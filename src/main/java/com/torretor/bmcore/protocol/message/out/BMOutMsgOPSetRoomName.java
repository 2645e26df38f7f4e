/*
 * Builds the set-room-name operation: the constructor fixes P1 to its order code and P2 to 0, so
 * only P3, the target uid, and P4, the name, need setting.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPSetRoomName extends BMOutMsgOP {

	public BMString P4;

	public BMOutMsgOPSetRoomName() {
		P1 = new BMInteger(Order.BMO_OP_SETROOMNAME); // set room name
		P2 = new BMInteger(0);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	public void setP4RoomName(String roomName) {
		P4 = new BMString(roomName);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
