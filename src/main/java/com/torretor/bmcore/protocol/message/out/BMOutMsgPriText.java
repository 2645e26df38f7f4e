package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.type.BMInteger;

/**
 * The body comes from BMOutMsgText, and only order 105 differs.
 */
public class BMOutMsgPriText extends BMOutMsgText {

	public BMOutMsgPriText() {
		order = new BMInteger(105); // 传送文字信息
	}
}
