/*
 * Builds the user registration message: P1 and P2 are both fixed at 0 because no uid exists yet,
 * and P3 and P4 carry the password and the nickname.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgRegUser extends BMOutCrcMsg {

	public BMString P3;
	public BMString P4;
	
	public BMOutMsgRegUser() {
		order = new BMInteger(Order.BMO_REGUSER);
		P1 = new BMInteger(0);
		P2 = new BMInteger(0);
	}
	
	
	public void setP3UserPassword(String userPassword) {
		P3 = new BMString(userPassword);
	}
	
	public void setP4UserNickname(String userNickname) {
		P4 = new BMString(userNickname);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		int _offset = offset;
		_offset = P3.encode(data, _offset);
		_offset = P4.encode(data, _offset);
		return _offset;
	}
}
