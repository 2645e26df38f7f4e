/*
 * Builds the quit message with the order code BMO_QUITVPM: P2 is fixed at 0 and P1 carries the
 * sender's uid.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgQuitVPM extends BMOutCrcMsg {

	public BMOutMsgQuitVPM() {
		order = new BMInteger(Order.BMO_QUITVPM);
		P2 = new BMInteger(0);
	}

	public void setP1MyUid(int myUid) {
		P1 = new BMInteger(myUid);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		return offset;
	}
}
