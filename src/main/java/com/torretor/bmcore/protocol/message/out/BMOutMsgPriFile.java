/*
 * Private file transfer: only the order code differs, with everything else taken from
 * BMOutMsgFile.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.type.BMInteger;

public class BMOutMsgPriFile extends BMOutMsgFile {

	public BMOutMsgPriFile() {
		order = new BMInteger(Order.BMO_PRI_FILE);
	}
}
