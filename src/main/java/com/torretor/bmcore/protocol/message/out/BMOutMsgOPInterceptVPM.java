/*
 * Operation request with sub-operation BMO_OP_INTERCEPTVPM and the sender's uid in P2; the body is
 * the target uid followed by the flag from setP4IsIntercept.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPInterceptVPM extends BMOutMsgOP {
	public  BMByte P4;
	
	public BMOutMsgOPInterceptVPM() {
		super();
		P1 = new BMInteger(Order.BMO_OP_INTERCEPTVPM);
	}

	public void setP2MyUid(int nMyUid) {
		P2 = new BMInteger(nMyUid);
	}

	public void setP3TargetUid(int nTargetUid) {
		P3 = new BMInteger(nTargetUid);
	}
	
	public void setP4IsIntercept(int nIsIntercept) {
		P4 = new BMByte(nIsIntercept);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		// setP3TargetUid and setP4IsIntercept must both run before encoding, since a null field
		// throws.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		return pos;
	}

}
