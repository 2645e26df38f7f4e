/*
 * Decodes an incoming message body into fifteen typed fields, P3 through P17, mixing integers,
 * strings and bytes. decode threads one running offset through every field and returns the
 * position just past P17, so a caller can continue reading after this body. onRecv does nothing.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.type.BMByte;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMString;
import com.torretor.common.util.log.LogUtils;

public class BMInMsgPreEnterRoom extends BMInMsg{
    public BMInteger P3 = new BMInteger(0);
    public BMInteger P4 = new BMInteger(0);
    public BMInteger P5 = new BMInteger(0);
    public BMString P6 = new BMString("");
    public BMInteger P7 = new BMInteger(0);
    public BMInteger P8 = new BMInteger(0);
    public BMByte P9 = new BMByte(0);
    public BMByte P10 = new BMByte(0);
    public BMString P11 = new BMString("");
    public BMByte P12 = new BMByte(0);
    public BMInteger P13 = new BMInteger(0);
    public BMInteger P14 = new BMInteger(0);
    public BMInteger P15 = new BMInteger(0);
    public BMByte P16 = new BMByte(0);
    public BMByte P17 = new BMByte(0);

    @Override
    public void onRecv() {

    }

    @Override
    public int decode(byte[] buff, int offset, int len) {
        // The cursor starts at the caller's offset, and each field's decode returns the next
        // unread position. The calls must stay in this wire order, or every later field is read
        // from the wrong bytes.
        int off = offset;
        //解析第一部分
        off = P3.decode(buff, off);
        off = P4.decode(buff, off);
        off = P5.decode(buff, off);
        off = P6.decode(buff, off);
        off = P7.decode(buff, off);
        off = P8.decode(buff, off);
        off = P9.decode(buff, off);
        off = P10.decode(buff, off);
        off = P11.decode(buff, off);
        off = P12.decode(buff, off);
        off = P13.decode(buff, off);
        off = P14.decode(buff, off);
        off = P15.decode(buff, off);
        off = P16.decode(buff, off);
        off = P17.decode(buff, off);


        // This debug trace covers only P3 through P9 and is written after all fields have been
        // decoded.
        LogUtils.d("Decode", "P3="+P3+";P4:"+P4+";P5:"+P5+";P6="+P6+";P7="+P7+";P8:"+P8+";P9="+P9);


        return off;
    }
}
