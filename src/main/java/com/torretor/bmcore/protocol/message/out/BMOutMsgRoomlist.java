/*
 * Builds the room-list request as a plain BMOutMsg: P2 is fixed at 0 and P1 carries the category
 * id.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgRoomlist extends BMOutMsg {

	public BMOutMsgRoomlist() {
		order = new BMInteger(Order.BMO_ROOMLIST);
		P2 = new BMInteger(0);
	}

	public void setP1CateId(int cateId) {
		P1 = new BMInteger(cateId);
	}

	@Override
	public int encodeBody(byte[] data, int offset) {
		return offset;
	}
}
