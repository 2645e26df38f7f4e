/*
 * Outgoing checksummed room-entry request: a room id and a video flag go in the head, then a
 * device type and a room password string in the body.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgEnterRoom extends BMOutCrcMsg {
	BMInteger P3;
	BMString P4;
	
	public BMOutMsgEnterRoom()
	{
		super();
		order = new BMInteger(Order.BMO_ENTERROOM);
	}
	
	public void setP1Roomid(int roomid) {
		P1 = new BMInteger(roomid);
	}	
	
	public void setP2IsSupportVideo(boolean bool) {
		// The flag is sent as integer 1 for true and 0 for false.
		P2 = new BMInteger(bool ? 1 : 0);
	}
	
	public void setP3DeviceType(int deviceType)
	{
		P3 = new BMInteger(deviceType);
	}
	

	
	public void setP4RoomPasswd(String psw)
	{
		P4 = new BMString(psw);
	}


	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		// setP3DeviceType and setP4RoomPasswd must both run before encoding, or a null field
		// throws.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		return pos;
	}
	
}
