/*
 * Outgoing checksummed request with the sender's uid and a video state in the head. It adds no
 * encodeBody override, so the inherited one leaves the body empty.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgChangeVideoSupported extends BMOutCrcMsg {

	public BMOutMsgChangeVideoSupported() {
		super();
		order = new BMInteger(Order.BMO_CHANGEVIDEOSUPPORTED);
	}

	public void setP1MyUid(int nUid) {
		P1 = new BMInteger(nUid);
	}

	public void setP2VideoState(int nVideoState) {
		P2 = new BMInteger(nVideoState);
	}


}
