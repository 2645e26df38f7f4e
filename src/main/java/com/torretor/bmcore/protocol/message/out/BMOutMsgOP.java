/*
 * Base for checksummed operation requests: fixes the BMO_OP order, and each subclass puts its
 * sub-operation code in P1.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOP extends BMOutCrcMsg {

	public BMInteger P3;

	public BMOutMsgOP() {
		super();
		order = new BMInteger(Order.BMO_OP);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}
}
