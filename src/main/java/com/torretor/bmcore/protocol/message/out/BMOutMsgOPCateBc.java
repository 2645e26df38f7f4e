/*
 * Operation request with sub-operation BMO_OP_CATEBC in P1 and P2 fixed at zero. The body carries
 * a type, the setP4MyUgid value, a nickname and a message, in that order.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPCateBc extends BMOutMsgOP {
	public BMInteger P4;
	public BMString P5;
	public BMString P6;
	
	public BMOutMsgOPCateBc() {
		super();
		P1 = new BMInteger(Order.BMO_OP_CATEBC);
		P2 = new BMInteger(0);
	}

	public void setP3Type(int nType) {
		P3 = new BMInteger(nType);
	}

	public void setP4MyUgid(int nMyUgid) {
		P4 = new BMInteger(nMyUgid);
	}

	public void setP5Nickname(String strNickname) {
		P5 = new BMString(strNickname);
	}

	public void setP6Message(String strMsg) {
		P6 = new BMString(strMsg);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		// setP3Type, setP4MyUgid, setP5Nickname and setP6Message must all be called first, or a
		// null field throws.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		pos = P5.encode(buf, pos);
		pos = P6.encode(buf, pos);
		return pos;
	}

}
