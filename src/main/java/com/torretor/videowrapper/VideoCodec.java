/*
 * Declares static native entry points for encoding, decoding, decoder cleanup and bitrate setting,
 * implemented in the videowrapper library.
 */
package com.torretor.videowrapper;

public class VideoCodec{  
   
	//  编码编码调用的函数
	    public static native byte[] video_codec_encode(byte[] input, int width, int height, int fmt);

	    public static native int video_codec_decode(byte[] input, int len, byte[] ouput, byte[] ydata, byte[] udata, int fmt);
	    
	    public static native void destroy_decoder(int did);

	    public static native int get_decoder_idx();
	    
	    public static native void set_target_bitrate(int octets);
	    static {
	        System.loadLibrary("videowrapper");
	    }
	  
}
