/*
 * Builds the operation whose order code is BMO_OP_VPM: P1 is that fixed code, P2 the sender's uid
 * and P3 the target uid.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPVPM extends BMOutMsgOP {

	public BMOutMsgOPVPM() {
		P1 = new BMInteger(Order.BMO_OP_VPM);
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		return P3.encode(data, offset);
	}
}
