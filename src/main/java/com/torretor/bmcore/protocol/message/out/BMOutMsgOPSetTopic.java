/*
 * Builds the set-topic operation: P1 holds its order code, P2 and P3 both take the sender's own
 * uid, and P4 carries the topic text.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPSetTopic extends BMOutMsgOP {

	public BMString P4;

	public BMOutMsgOPSetTopic() {
		P1 = new BMInteger(Order.BMO_OP_SETTOPIC); // set topic
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3MyUid(int myUid) {
		P3 = new BMInteger(myUid);
	}

	public void setP4Topic(String topic) {
		P4 = new BMString(topic);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
