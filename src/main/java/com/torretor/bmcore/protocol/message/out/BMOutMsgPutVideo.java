/*
 * Builds a plain BMOutMsg with the order code BMO_PUTSHOWMEETING and a sequence number in P1.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgPutVideo extends BMOutMsg {

	public BMOutMsgPutVideo() {
		order = new BMInteger(Order.BMO_PUTSHOWMEETING);
	}

	public void setP1MySeq(int mySeq) {
		P1 = new BMInteger(mySeq);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		return offset;
	}
}
