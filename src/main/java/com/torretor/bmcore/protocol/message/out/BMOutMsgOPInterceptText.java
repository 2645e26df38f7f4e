/*
 * Operation request with sub-operation BMO_OP_INTERCEPTTEXT and the sender's uid in P2; the body
 * is P3, fixed at zero, then one flag byte.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgOPInterceptText extends BMOutMsgOP {
	public  BMByte P4;
	
	public BMOutMsgOPInterceptText() {
		super();
		P1 = new BMInteger(Order.BMO_OP_INTERCEPTTEXT);
		P3 = new BMInteger(0);
	}

	public void setP2MyUid(int nMyUid) {
		P2 = new BMInteger(nMyUid);
	}

	public void setP4IsIntercept(int nIsIntercept) {
		// Only the low 8 bits of the argument survive the cast, so 256 is sent as 0.
		P4 = new BMByte((byte) nIsIntercept);
	}

	@Override
	public int encodeBody(byte[] buf, int pos) {
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		return pos;
	}

}
