/*
 * Outgoing checksummed request from the sender's uid to a target uid, with an invitation text
 * string as the body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgEnableVPM extends BMOutCrcMsg {
	
	public  BMString P3;
	
	public BMOutMsgEnableVPM()
	{
		super();
		order = new BMInteger(Order.BMO_ENABLEVPM);
	}
	public void setP1MyUid(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP2TargetUid(int nUid) {
		P2 = new BMInteger(nUid);
	}
	public void setP3InviteContent(String strInviteContent) {
		P3 = new BMString(strInviteContent);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		// setP3InviteContent must be called first; otherwise P3 is null and this throws.
		pos = P3.encode(buf, pos);
		return pos;
	}
}
