/*
 * Loads the native library named audiowrapper when the class is first initialized and exposes one
 * lazily created instance whose constructor initializes the native codec. The decode and encode
 * wrappers give the native calls a preallocated output array. They wrap that array in an AudioData
 * and trim its size to the byte count the native call returns, or they return null when that count
 * is zero or negative.
 */
package com.torretor.audiowrapper;

import android.util.Log;

import com.torretor.common.util.log.LogUtils;

public class AudioCodec {

	private static final String TAG = "AudioCodec";

	static {
		// This static block runs before any native method can be reached, so if the library cannot
		// be found, class initialization fails instead of a later call failing.
		System.loadLibrary("audiowrapper");
		Log.i(TAG, "Loaded audio native library.");
	}
	/**
	 * The native decode call receives only the output array and an offset, never a capacity, so
	 * this fixed size is the whole room decodeILBCData offers.
	 */
	private static final int MAX_BUFFER_SIZE = 10240;

	private static AudioCodec instance;

	/**
	 * The synchronized check-and-create stops concurrent first callers from building two
	 * instances, so the native init in the constructor runs once per process.
	 */
	public synchronized static AudioCodec getInstance() {
		if (instance == null) {
			instance = new AudioCodec();
		}
		return instance;
	}

	private AudioCodec() {
		initDecoder();
	}

	public native int audio_codec_init(int ms_frame);
	public native int audio_encode(byte[] in, int in_off, int len, byte[] out, int out_off);
	public native int audio_decode(byte[] in, int in_off, int len, byte[] out, int out_off);

	private void initDecoder() {
		// Passes 30 as the ms_frame argument; the int result is ignored.
		audio_codec_init(30);
	}

	public AudioData decodeILBCData(byte[] data, int dataLen){
		byte[] out = new byte[MAX_BUFFER_SIZE];
		AudioData retval = new AudioData(out, out.length);
		// AudioData is built with the full 10240-byte length and then resized, so a native result
		// of 480 gives size 480 over a 10240-byte array.
		int len = audio_decode(data, 0, dataLen, retval.getRealData(), 0);
		LogUtils.d(TAG, "Decode audio data to " + len + " bytes from " + dataLen + " bytes."  );
		if(len > 0){
			retval.setSize(len);
			return retval;
		}else{
			LogUtils.e(TAG, "Decode audio data error."  );
			return null;
		}
	}
	
	public AudioData decodeILBCRecordData(byte[] data, int dataLen){
		// The buffer scales with data.length rather than dataLen; for example, a 50-byte array
		// gets a 1000-byte buffer even if dataLen is smaller.
		byte[] out = new byte[data.length * 20];
		AudioData retval = new AudioData(out, out.length);
		int len = audio_decode(data, 0, dataLen, retval.getRealData(), 0);
		LogUtils.d(TAG, "Decode audio data to " + len + " bytes from " + dataLen + " bytes."  );
		if(len > 0){
			retval.setSize(len);
			return retval;
		}else{
			LogUtils.e(TAG, "Decode audio data error."  );
			return null;
		}
	}
	
	public AudioData encodeILBCData(AudioData data) {
		// The output buffer is as large as the input's size, and the result's size is the encoded
		// length while its array keeps the input's length.
		byte[] out = new byte[data.getSize()];
		int len = audio_encode(data.getRealData(), 0, data.getSize(), out, 0);
		LogUtils.d(TAG, "Encode audio data to " + len + " bytes from " + data.getSize() + " bytes."  );
		if(len > 0){
			return new AudioData(out, len);
		}else{
			LogUtils.e(TAG, "Encode audio data error."  );
			return null;
		}
	}

}
