/*
 * Unchecksummed message with the BMO_LIVING order, P1 and P2 fixed at zero and an empty body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgHeartBeat extends BMOutMsg {
	public BMOutMsgHeartBeat() {
		super();
		order = new BMInteger(Order.BMO_LIVING);
		P1 = new BMInteger(0);
		P2 = new BMInteger(0);
	}	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}
	
}
