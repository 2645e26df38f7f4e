/*
 * Operation request with sub-operation BMO_OP_GETSHOWMEETING, the sender's uid in P2 and the
 * target uid as the only body field. setP3TargetUid must precede encoding.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPGetShowMeeting extends BMOutMsgOP {

	public BMOutMsgOPGetShowMeeting() {
		super();
		P1 = new BMInteger(Order.BMO_OP_GETSHOWMEETING);
	}


	public void setP2MyUid(int nMyUid) {
		P2 = new BMInteger(nMyUid);
	}

	public void setP3TargetUid(int nTarUid) {
		P3 = new BMInteger(nTarUid);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		pos = P3.encode(buf, pos);
		return pos;
	}
}
