/*
 * Outgoing request sent without a checksum, so its head sequence and CRC slots are zero; P1
 * carries a caller-supplied sequence value.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgGetShowMeeting extends BMOutMsg {
	public BMOutMsgGetShowMeeting()
	{
		super();
		order = new BMInteger(Order.BMO_GETSHOWMEETING);
	}
	public void setP1MySeq(int nSeq) {
		P1 = new BMInteger(nSeq);
	}
	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}
}
