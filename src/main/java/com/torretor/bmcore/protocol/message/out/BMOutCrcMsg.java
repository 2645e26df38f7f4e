/*
 * Marks outgoing messages as needing a sequence number and checksum.
 */
package com.torretor.bmcore.protocol.message.out;

abstract public class BMOutCrcMsg extends BMOutMsg {
	public BMOutCrcMsg() {
		super();
		needCrc = true;
	}
}
