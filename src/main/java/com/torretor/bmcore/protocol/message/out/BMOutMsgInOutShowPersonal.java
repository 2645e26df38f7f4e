/*
 * Outgoing checksummed request with the sender's uid in P1 and an in-or-out value in P2, and an
 * empty body. The IN and OUT constants hold 1 and 0.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgInOutShowPersonal extends BMOutCrcMsg {

	public BMOutMsgInOutShowPersonal()
	{
		super();
		order = new BMInteger(Order.BMO_INOUTSHOWPERSONAL);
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

    public static final int IN = 1;
    public static final int OUT = 0;
}
