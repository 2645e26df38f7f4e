/*
 * Private text message: it sets the order code and takes the rest from BMOutMsgText.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgPriText extends BMOutMsgText {

	public BMOutMsgPriText() {
		order = new BMInteger(Order.BMO_PRITEXT); // 传送文字信息
	}
}
