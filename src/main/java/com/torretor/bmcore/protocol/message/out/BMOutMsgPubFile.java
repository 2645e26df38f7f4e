/*
 * Public file transfer: it sets the order code and relies on BMOutMsgFile for the rest.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgPubFile extends BMOutMsgFile {

	public BMOutMsgPubFile() {
		order = new BMInteger(Order.BMO_PUB_FILE); // 传送文件
	}
}
