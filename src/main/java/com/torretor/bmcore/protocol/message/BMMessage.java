package com.torretor.bmcore.protocol.message;

import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMShort;

/**
 * BMMessage 消息是通信中传递的消息
 */
abstract public class BMMessage {
    /**
     * Header size in bytes. decodeHead consumes version, length, 8 skipped bytes, order, P1 and P2
     * as the header.
     */
    public static final int BMMSG_HEAD_SIZE = 24;

    // operation
    public static final int NO_CAMERA     = 0; /* usr doesn't have camera */
    public static final int CAMERA_OFF    = 2; /* usr has camera but off */

    /**
     * File type codes 2 and 3 share values with CAMERA_OFF and CAMERA_ON, so compare only against
     * constants of the same group.
     */
    public static final int VOICE_FILE_TYPE = 2;
    public static final int IMAGE_FILE_TYPE = 3;
    public static final int PLAIN_FILE_TYPE = 4;
    public static final int VIDEO_FILE_TYPE = 5;

    public static final int CAMERA_ON     = 3; /* usr has camera on */

    public BMShort length; // short
    public BMInteger order; // order 命令
    public BMInteger sequence; // int 类型
    public BMInteger P1; // p1--p2 都是 int
    public BMInteger P2;
    public BMInteger crcVerify; /* message crc verify */

    /**
     * Static and mutable, so one value is shared by every message.
     */
    public static BMShort sVersion = new BMShort((short)28002); // 版本号

    /** CRC 校验的密码,Login 消息的 p9 直接赋值 */
    public static BMInteger sCRCscrambler = null;

    /**
     * 构造函数
     */
    protected BMMessage() {
        // P1 and P2 start at 0 so they are never null. decodeHead replaces both with the decoded
        // objects.
        P1 = new BMInteger(0);
        P2 = new BMInteger(0);
    }

    /**
     * 返回消息是否为公共消息
     * 
     * @return 命令为 105 或 147 时返回 false,否则返回 true
     */
    public boolean isPub() {
        // order must be assigned first, because the constructor leaves it null. Order 105 is built
        // as BMInMsgPriText and 147 as BMInMsgFile.
        if (order.content == 105 ||
            order.content == 147) {
            return false;
        } else {
            return true;
        }
    }

}
