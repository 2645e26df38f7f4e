/*
 * Outgoing checksummed request whose whole payload sits in the head: the sender's room uid in P1
 * and an integer user value in P2, with an empty body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgChangeUserData1 extends BMOutCrcMsg {

	public BMOutMsgChangeUserData1() {
		super();
		order = new BMInteger(Order.BMO_CHANGEUSERDEF);
	}
	public void setP1MyUidInRoom(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP2UserData1(int userData1)
	{
		P2 = new BMInteger(userData1);
	}
	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}
}
