/*
 * Builds the leave-room message: the order code is fixed, P2 is 0, P1 takes the sender's uid and
 * P3 a leave message string.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgQuitRoom extends BMOutCrcMsg {

	/**
	 * Private, so setLeaveMessage is the only way to set it.
	 */
	private BMString P3;
	
	public BMOutMsgQuitRoom() {
		order = new BMInteger(Order.BMO_QUITROOM); // 离开房间广播
		P2 = new BMInteger(0);
	}

	public void setMyUidInRoom(int myUid) {
		P1 = new BMInteger(myUid);
	}
	
	public void setLeaveMessage(String leaveMessage) {
		P3 = new BMString(leaveMessage);
	}
	
	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		return _offset;
	}
}
