/*
 * Builds the release-mic message as a CRC message: the order code is fixed, and P1 carries the
 * sender's uid.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgPutMic extends BMOutCrcMsg {

	public BMOutMsgPutMic() {
		order = new BMInteger(Order.BMO_PUTMIC); // 注销麦
	}
	
	public void setP1MyUid(int myUid) {
		P1 = new BMInteger(myUid);
	}	
	
	@Override
	public int encodeBody(byte[] data, int offset) {
		return offset;
	}
}
