/*
 * Outgoing checksummed request that puts the sender and target uids in the head and a video width
 * and height in the body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgChangeVideoFormat extends BMOutCrcMsg {
	public BMOutMsgChangeVideoFormat() {
		super();
		order = new BMInteger(Order.BMO_CHANGEVIDEOFORMAT);
	}

	public BMInteger P3;
	public BMInteger P4;

	public void setP1MyUid(int nUid) {
		P1 = new BMInteger(nUid);
	}
	public void setP2TargetUid(int nUid)
	{
		P2 = new BMInteger(nUid);
	}
	public void setP3VideoWidth(int nVideoWidth) {
		P3 = new BMInteger(nVideoWidth);
	}

	public void setP4VideoHeight(int nVideoHeight) {
		P4 = new BMInteger(nVideoHeight);
	}
	@Override
	public int encodeBody(byte[] buf, int pos) {
		// Width precedes height on the wire; both setters must be called before encoding, or a
		// null field throws.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		return pos;
	}
}
