/*
 * Outgoing checksummed request with the sender's room uid in P1 and a nickname string as the only
 * body field.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgChangeNick extends BMOutCrcMsg {
	public  BMString P3;
	
	public BMOutMsgChangeNick()
	{
		super();
		order = new BMInteger(Order.BMO_CHANGENICK);
	}
	public void setP1MyUidInRoom(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP3NickName(String strNickName) {
		P3 = new BMString(strNickName);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		// Throws NullPointerException unless setP3NickName was called first.
		pos = P3.encode(buf, pos);
		return pos;
	}
}
