/*
 * Outgoing checksummed request with the sender's uid in P1, P2 fixed at zero and one string as the
 * body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgChangeUserDefData extends BMOutCrcMsg {
	public BMString P3;
	public BMOutMsgChangeUserDefData()
	{
		super();
		order = new BMInteger(Order.BMO_CHANGEUSERDEFDATA);
		P2 = new BMInteger(0);
	}		
	public void setP1MyUid(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP3ExtData2(String strExtData2) {
		P3 = new BMString(strExtData2);
	}
	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		// Requires setP3ExtData2 beforehand; a null P3 throws here.
		pos = P3.encode(buf, pos);
		return pos;
	}
}
