/*
 * Outgoing checksummed file message. The sender and target room uids travel in the head. The body
 * holds type, size, duration, two integer parameters, a file name and a token, in that order. The
 * getters read back the values given to the matching setters.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgFile extends BMOutCrcMsg {

	BMInteger P3;
	BMInteger P4;
	BMInteger P5;
	BMInteger P6;
	BMInteger P7;
	BMString P8;
	BMString P9 ;
	
	
	public void setP1MyUidInRoom(int uid) {
		P1 = new BMInteger(uid);
	}
	
	/**
	 * Reads the stored value and throws NullPointerException if setP1MyUidInRoom was never called;
	 * the other getters behave the same way.
	 */
	public int getP1MyUidInRoom() {
		return P1.content;
	}

	public void setP2TargetUidInRoom(int nTargetUid) {
		P2 = new BMInteger(nTargetUid);
	}
	
	public int getP2TargetUidInRoom() {
		return P2.content;
	}

	
	public void setP3MessageType(int nMessageType) {
		P3 = new BMInteger(nMessageType);
	}
	
	public int getP3MessageType() {
		return P3.content;
	}
	
	public void setP4MessageSize(int nMessagesize) {
		P4 = new BMInteger(nMessagesize);
	}
	public void setP5MessageDuration(int nMessageDuration) {
		P5 = new BMInteger(nMessageDuration);
	}
	
	public int getP5Duration() {
		return P5.content;
	}

	
	public void setP6Parameter1(int nParameter1) {
		P6 = new BMInteger(nParameter1);
	}
	
	public int getP6Parameter1() {
		return P6.content;
	}
	
	public void setP7Parameter2(int nParameter2) {
		P7 = new BMInteger(nParameter2);
	}
	
	public int getP7Parameter2() {
		return P7.content;
	}
	
	public void setP8FileName(String sFileName) {
		P8 = new BMString(sFileName);
	}
	
	public void setP9FileToken(String sToken) {
		P9 = new BMString(sToken);
	}
	
	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		// Every setter from setP3MessageType to setP9FileToken must run before encoding, since any
		// null field throws here.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		pos = P5.encode(buf, pos);
		pos = P6.encode(buf, pos);
		pos = P7.encode(buf, pos);
		pos = P8.encode(buf, pos);
		pos = P9.encode(buf, pos);
		return pos;
	}

}
