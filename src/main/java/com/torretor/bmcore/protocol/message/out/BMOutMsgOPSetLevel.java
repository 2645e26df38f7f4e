/*
 * Builds the set-level operation: P1 holds its order code, P2 the sender's uid, P3 the target uid,
 * P4 the new level and P5 a text message that goes with it.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgOPSetLevel extends BMOutMsgOP {

	public BMInteger P4;
	public BMString P5;

	public BMOutMsgOPSetLevel() {
		P1 = new BMInteger(Order.BMO_OP_SETLEVEL);
	}

	public void setP2MyUid(int myUid) {
		P2 = new BMInteger(myUid);
	}

	public void setP3TargetUid(int targetUid) {
		P3 = new BMInteger(targetUid);
	}

	public void setP4Level(int level) {
		P4 = new BMInteger(level);
	}

	public void setP5LevelMsg(String levelMsg) {
		P5 = new BMString(levelMsg);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		_offset = P5.encode(data, _offset);
		return _offset;
	}
}
