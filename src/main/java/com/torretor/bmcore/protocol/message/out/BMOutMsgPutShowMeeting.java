/*
 * Builds the put-show-meeting message as a CRC message, carrying a sequence number in P1.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgPutShowMeeting extends BMOutCrcMsg {

	public BMOutMsgPutShowMeeting() {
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
