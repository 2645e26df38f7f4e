/*
 * Outgoing checksummed request carrying the sender's room uid in P1, a fixed zero P2 and a
 * location string as the body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgChangeLocation extends BMOutCrcMsg {
	public  BMString P3;
		
	public BMOutMsgChangeLocation()
	{
		super();
		order = new BMInteger(Order.BMO_CHANGELOCATION);
		P2 = new BMInteger(0);
	}		
	public void setP1MyUidInRoom(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP3Location(String strLocation) {
		P3 = new BMString(strLocation);
	}
	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		// setP3Location must run first, or P3 is null and encoding throws.
		pos = P3.encode(buf, pos);
		return pos;
	}
}
