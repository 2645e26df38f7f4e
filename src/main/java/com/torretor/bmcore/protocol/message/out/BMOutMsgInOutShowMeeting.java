/*
 * Outgoing checksummed request with the sender's uid in P1 and an in-or-out value in P2; the body
 * is empty.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgInOutShowMeeting extends BMOutCrcMsg {

	public BMOutMsgInOutShowMeeting()
	{
		super();
		order = new BMInteger(Order.BMO_INOUTSHOWMEETING);
	}
	public void setP1MyUid(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP2InOrOut(int nInOrOut) {
		P2 = new BMInteger(nInOrOut);
	}
	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}



}
