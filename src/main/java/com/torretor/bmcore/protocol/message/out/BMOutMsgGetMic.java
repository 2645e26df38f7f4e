/*
 * Outgoing checksummed request that sets only P1, the sender's uid, and has an empty body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgGetMic extends BMOutCrcMsg {

	public BMOutMsgGetMic() {
		super();
		order = new BMInteger(Order.BMO_GETMIC);
	}
	
	public void setP1MyUid(int nUid) {
		P1 = new BMInteger(nUid);
	}
	@Override
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}
}
