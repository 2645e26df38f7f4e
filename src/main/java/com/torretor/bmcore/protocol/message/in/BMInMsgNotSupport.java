/*
 * Fallback for unknown order codes and unknown operation types; decode reads nothing, so its body
 * bytes are left unread.
 */
package com.torretor.bmcore.protocol.message.in;

public class BMInMsgNotSupport extends BMInMsg {

    public BMInMsgNotSupport(){
    	
    }
    
	@Override
	public int decode(byte[] data, int offset, int len) {
		return offset;
	}

	@Override
	public void onRecv() {
		
	}
}
