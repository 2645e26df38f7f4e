/*
 * Public text message: only the order code is set here, and BMOutMsgText supplies the rest.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgPubText extends BMOutMsgText {

	public BMOutMsgPubText() {
		order = new BMInteger(Order.BMO_PUBTEXT); // 传送文字信息
	}
}
