package com.torretor.common.util.crypt;

import com.torretor.common.util.log.LogUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (ECB, PKCS5 padding) with the app's built-in key, plus hex conversion. Used for the
 * encrypted ChatConfig URLs and the login saved in preferences.
 */
public class DES3Utils {

    private static final String TAG = "DES3Utils";

    /** The app's built-in 24-byte DESede key. */
    private static final byte[] KEY = "TorreTorChatClientKey#24".getBytes(StandardCharsets.US_ASCII);

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static byte[] desedeEncrypt(byte[] data) {
        return doCipher(Cipher.ENCRYPT_MODE, data, KEY);
    }

    /**
     * @return the plain bytes, or null on failure
     */
    public static byte[] desedeDecrypt(byte[] data) {
        return doCipher(Cipher.DECRYPT_MODE, data, KEY);
    }

    /**
     * Decrypts with a given key: single DES for an 8-byte key, DESede for a 24-byte key.
     * @return the plain bytes, or null on failure
     */
    public static byte[] desedeDecrypt(byte[] data, byte[] key) {
        return doCipher(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] doCipher(int mode, byte[] data, byte[] key) {
        String algorithm = key.length == 8 ? "DES" : "DESede";
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.e(TAG, algorithm + " failed: " + e);
            return null;
        }
    }

    /**
     * Parses a hex string (either case) into bytes.
     */
    public static byte[] hexString2Byte(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * Formats bytes as upper-case hex.
     */
    public static String byte2HexString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }
}
