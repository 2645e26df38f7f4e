/*
 * Outgoing checksummed account-change request: the sender's uid goes in P1 and P2 is fixed at
 * zero. The body holds the old password, new password and new nickname strings, in that order.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgModifyUser extends BMOutCrcMsg {
	public BMOutMsgModifyUser()
	{
		super();
		order = new BMInteger(Order.BMO_MODIFYUSER);
		P2 = new BMInteger(0);
	}		
	public void setP1MyUid(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP3OldPassword(String strOldPwd) {
		P3 = new BMString(strOldPwd);	
	}
	public void setP4NewPassword(String strNewPwd) {
		P4 = new BMString(strNewPwd);
	}
	public void setP5NewNickname(String strNickName) {
		P5 = new BMString(strNickName);
	}
	
	public BMString P3;
	public BMString P4;
	public BMString P5;
	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		// Each of the three string setters must be called before encoding, or a null field throws.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		pos = P5.encode(buf, pos);
		return pos;
	}

}
