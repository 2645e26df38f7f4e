/*
 * Operation request with sub-operation BMO_OP_KICK and the sender's uid in P2; the body is the
 * target uid followed by a reason string.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPKick extends BMOutMsgOP {
	public  BMString P4;
	
	public BMOutMsgOPKick() {
		super();
		P1 = new BMInteger(Order.BMO_OP_KICK);
	}

	public void setP2MyUid(int nMyUid) {
		P2 = new BMInteger(nMyUid);
	}

	public void setP3TargetUid(int nTargetUid) {
		P3 = new BMInteger(nTargetUid);
	}
	
	public void setP4Reason(String strReason ) {
		P4 = new BMString(strReason);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		// Both setP3TargetUid and setP4Reason must be called first, or a null field throws.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		return pos;
	}

}
