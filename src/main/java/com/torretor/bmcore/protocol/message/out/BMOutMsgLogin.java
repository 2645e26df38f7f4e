/*
 * Unchecksummed login request. The head carries P1 and P2 from their setters. The body holds a
 * fixed P3 of 0x15, followed by the password, nickname, warrant and extra-data strings.
 */
package com.torretor.bmcore.protocol.message.out;

import android.util.Log;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMOutMsgLogin extends BMOutMsg {
	public BMOutMsgLogin()
	{
		super();
		order = new BMInteger(Order.BMO_LOGIN);
		// Copies the counter's current value without advancing it; BMOutMsg advances the counter
		// only when encoding checksummed messages.
		sequence = new BMInteger(sSequenceNo.content);
		
		P3 = new BMInteger(0x15);
	}		
	public void setP1Ugid(int nUgid) {
		P1 = new BMInteger(nUgid);	
	}
	public void setP2ExtData1(int nExtData1) {
		P2 = new BMInteger(nExtData1);
	}
	public void setP4Password(String strPWD) {
		P4 = new BMString(strPWD);
	}
	public void setP5NickName(String strNickName) {
		P5 = new BMString(strNickName);
	}
	public void setP6Warrant(String strWarrant) {
		P6 = new BMString(strWarrant);
	}
	public void setP7ExtData2(String strExtData2) {
		P7 = new BMString(strExtData2);
	}
	
	BMInteger P3;
	BMString P4;
	BMString P5;
	BMString P6;
	BMString P7;
	
	@Override
	public int encodeBody(byte[] buf, int pos) {
		// All four string setters must run first; a null field throws here.
		pos = P3.encode(buf, pos);
		pos = P4.encode(buf, pos);
		pos = P5.encode(buf, pos);
		pos = P6.encode(buf, pos);
		pos = P7.encode(buf, pos);
		// password and warrant are left out of the log
		Log.d("Encode", "P3=" + P3 + ";P5:" + P5 + ";P7=" + P7);
		return pos;
	}
}
