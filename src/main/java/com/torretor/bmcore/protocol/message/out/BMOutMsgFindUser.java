/*
 * Outgoing checksummed search request whose content lies entirely in the head: a search type in P1
 * and a caller-supplied random value in P2.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgFindUser extends BMOutCrcMsg {
	public BMOutMsgFindUser() {
		super();
		order = new BMInteger(Order.BMO_FINDUSER);
	}

	public void setP1Type(int nTyep) {
		P1 = new BMInteger(nTyep);
	}

	public void setP2Random(int nRandom) {
		P2 = new BMInteger(nRandom);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}

}
