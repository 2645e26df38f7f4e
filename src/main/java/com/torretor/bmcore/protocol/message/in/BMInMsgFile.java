/*
 * Decodes a file message, used for both the public and private file orders. The body holds five
 * integers (P3 to P7) followed by two strings (P8 file name, P9 file token), read strictly in that
 * order. The sender and target ids come from the header's P1 and P2 rather than the body.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;

public class BMInMsgFile extends BMInMsg {
	/** Message type */
	public BMInteger P3;
	/** Size of file */
	public BMInteger P4;
	/** Duration */
	public BMInteger P5;
	/**
	 * P6 is decoded but has no getter; it is reachable only as a public field or through toString.
	 */
	public BMInteger P6;
	/** Parameter 2 */
	public BMInteger P7;
	/** File name */
	public BMString P8;
	/** File token */
	public BMString P9;

	public BMInMsgFile() {
		P3 = new BMInteger(0);
		P4 = new BMInteger(0);
		P5 = new BMInteger(0);
		P6 = new BMInteger(0);
		P7 = new BMInteger(0);
		P8 = new BMString("");
		P9 = new BMString("");
	}

	/**
	 * Sender id is the header's P1, not a body field.
	 */
	public int getSendUid() {
		return P1.content;
	}

	public int getMsgType() {
		return P3.content;
	}

	/**
	 * Target id is the header's P2.
	 */
	public int getTargetUid() {
		return P2.content;
	}

	public int getP4FileSize() {
		return P4.content;
	}

	public int getP5Duration() {
		return P5.content;
	}

	public int getP7Parameter2() {
		return P7.content;
	}

	public String getFileName() {

		return P8.content;
	}

	public String getFileToken() {
		return P9.content;
	}

	@Override
	public int decode(byte[] data, int offset, int len) {
		offset = P3.decode(data, offset);
		offset = P4.decode(data, offset);
		offset = P5.decode(data, offset);
		offset = P6.decode(data, offset);
		offset = P7.decode(data, offset);
		offset = P8.decode(data, offset);
		offset = P9.decode(data, offset);
		return offset;
	}

	@Override
	public String toString() {
		// Lists P1 to P9, header and body fields together.
		return "BmInMsgPubMsg{" + "P1 = " + P1 + ", P2 = " + P2 + ", P3="
				+ P3 + ", P4=" + P4 + ", P5=" + P5 + ", P6=" + P6 + ", P7="
				+ P7 + ", P8=" + P8 + ", P9=" + P9 + '}';
	}

	@Override
	public void onRecv() {
	}
}
