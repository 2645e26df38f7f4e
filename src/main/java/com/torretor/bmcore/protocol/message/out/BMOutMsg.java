/*
 * Serializes outgoing messages: encode writes the subclass body after a fixed head area, then
 * writes the head with the body length. With needCrc set, the head also gets the next shared
 * sequence number and a CRC32. That checksum spans order, P1, P2, the body and a trailer.
 */
package com.torretor.bmcore.protocol.message.out;

import com.torretor.bmcore.protocol.message.BMMessage;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMShort;
import com.torretor.common.util.log.LogUtils;

import java.util.zip.CRC32;

abstract public class BMOutMsg extends BMMessage {
	private static final String TAG = "BMMessage";
	
	public static BMInteger sSequenceNo = new BMInteger(0);
	protected boolean needCrc = false;
	
	public BMOutMsg() {
		super();
	}
	
	protected void encodeHead(byte[] buf) {
		int pos = 0;
		pos = sVersion.encode(buf, pos);
		pos = length.encode(buf, pos);
		if (needCrc) {
			sSequenceNo.content++;
			LogUtils.d(TAG, "needCRC = " + needCrc + "; seq = " + sSequenceNo);
			pos = sSequenceNo.encode(buf, pos);
			// After 0xA1 is sent the counter drops to 1, so the next checksummed message sends 2.
			if (sSequenceNo.content == 0xA1) {
				sSequenceNo.content = 1;
			}			
		}
		else
			pos = (new BMInteger(0)).encode(buf, pos);
		// the CRC is written later into this slot
		int crcPos = pos;
		pos = (new BMInteger(0)).encode(buf, pos);
		// the checksum covers everything from the order field onwards
		int crcStart = pos;
		pos = order.encode(buf, pos);
		pos = P1.encode(buf, pos);
		pos = P2.encode(buf, pos);
		
		if (needCrc) {
			CRC32 tmpCrc = new CRC32();
			// Skips over the body, which assumes the head fields end at BMMSG_HEAD_SIZE. The
			// scrambler and sequence trailer then land past the position encode returns, so buf
			// needs room for them.
			pos += length.content;
			pos = sCRCscrambler.encode(buf, pos);
			int end = sSequenceNo.encode(buf, pos);
			tmpCrc.update(buf, crcStart, end - crcStart);
			crcVerify = new BMInteger((int)tmpCrc.getValue());
			crcVerify.encode(buf, crcPos);
		}
	}
	
	public int encodeBody(byte[] buf, int pos) {
		return pos;
	}
	
	public int encode(byte[] buf) {
		// The body is encoded first because the head needs its length.
		int pos = BMMSG_HEAD_SIZE;
		pos = encodeBody(buf, pos);
		length = new BMShort((short) (pos - BMMSG_HEAD_SIZE));
		encodeHead(buf);
		return pos;
	}

	
}
