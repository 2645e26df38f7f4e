/*
 * Decodes one string field, P3, starting at the given offset, logs it under the class tag and
 * returns the offset after the string.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMString;
import com.torretor.common.util.log.LogUtils;

public class BMInMsgPriText extends BMInMsg{
    private static final String TAG = "BMInMsgPriText";
    public BMString P3 = new BMString("");

    @Override
    public void onRecv() {

    }


    @Override
    public int decode(byte[] buff, int offset, int len) {
        int off = offset;
        //解析第一部分
        off = P3.decode(buff, off);

        LogUtils.d(TAG, "P3=" + P3);


        return off;
    }
}
