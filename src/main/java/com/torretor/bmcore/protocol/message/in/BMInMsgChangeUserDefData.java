/*
 * Reads the user-defined data string from the body into P3 and returns the offset after it. P3
 * starts as an empty string, so an undecoded message reads as empty.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;

/**
 * CHANGEUSERDEFDATA — 修改用户的用户自定义数据
 * 
 */
public class BMInMsgChangeUserDefData extends BMInMsg {
	/** user_data */
	public BMString P3;

	/** 默认构造函数 */
	public BMInMsgChangeUserDefData() {
		P3 = new BMString("");
	}

	@Override
	public int decode(byte[] data, int offset, int len) {
		offset = P3.decode(data, offset);
		return offset;
	}

	@Override
	public void onRecv() {
	}
}
