/*
 * Checksummed message with the BMO_LIVING order and an empty body; it sets neither P1 nor P2.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgLiving extends BMOutCrcMsg {
	public BMOutMsgLiving() {
		super();
		order = new BMInteger(Order.BMO_LIVING);
	}
	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}
}
