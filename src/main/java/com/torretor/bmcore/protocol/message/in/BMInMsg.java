package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.message.BMMessage;
import com.torretor.bmcore.protocol.message.out.BMOutMsg;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMShort;
import com.torretor.common.util.log.LogUtils;

/**
 * Base of received messages. decodeHead reads the header and picks the subclass, and the
 * subclass's decode reads the body.
 */
abstract public class BMInMsg  extends BMMessage {
    static String TAG = "BMMessage";
    /** 消息类型：收到的服务器消息 */
    public static final int MSG_TYPE_IN_MESSAGE  = 0x1000;

    /**
     * 产生一个新的消息
     *
     * @param data
     *            - 用来接收 socket 消息的数据缓冲区
     * @param offset
     *            - 从缓冲区 offset 后的位置开始解码消息
     * @return 返回新产生的消息
     */
    public static BMInMsg decodeHead(byte[] data, int offset) {
        BMShort version = new BMShort((short) 0);
        BMShort length = new BMShort((short) 0);
        BMInteger order = new BMInteger(0);
        BMInteger p1 = new BMInteger(0);
        BMInteger p2 = new BMInteger(0);

        // Each decode returns the offset just past its field, so these calls must stay in wire
        // order.
        offset = version.decode(data, offset);
        offset = length.decode(data, offset);
        // These 8 bytes are not read. The message sequence is not taken from them.
        offset += 8; // skip 8 bytes
        offset = order.decode(data, offset);
        offset = p1.decode(data, offset);
        offset = p2.decode(data, offset);

        // video (134) and voice (115) messages are logged verbosely only
        if(134 != order.content && 115 != order.content) {
        LogUtils.i(TAG, "Recv message: "
                    + "Version=" + version
                    + ";Length:" + length
                    + ";Order=" + order
                    + ";P1:" + p1
                    + ";P2=" + p2);
        } else {
            LogUtils.v(TAG, "Recv message: "
                    + "Version=" + version
                    + ";Length:" + length
                    + ";Order=" + order
                    + ";P1:" + p1
                    + ";P2=" + p2);            
        }

        // 根据 Order 产生消息
        BMInMsg msg = null;

        // The subclass is chosen by order. Order 112 is further split by P1. Any order not listed
        // falls through to BMInMsgNotSupport.
        switch (order.content) {
         case 101:
                msg = new BMInMsgLogin();
                break;
        case 102:
            msg = new BMInMsgEnterRoom();
            break;
        case 103:
            msg = new BMInMsgQuitRoom();
            break;
        case 104:
                msg = new BMInMsgPubText();
                break;
        case 105:
            msg = new BMInMsgPriText();
            break;
        case 106:
            msg = new BMInMsgUser();
            break;
        case 107:
            msg = new BMInMsgChangeNick();
            break;
        case 108:
            msg = new BMInMsgChangeUserDef();
            break;
        case 109:
            msg = new BMInMsgRoomlist();
            break;
        case 110:
            msg = new BMInMsgRoom();
            break;
        case 111:
             msg = new BMInMsgNewUser();
            break;
        case 112:
            // getOPInstance returns BMInMsgNotSupport for a p1 it does not list.
            msg = getOPInstance(p1.content);
            break;
        case 113:
            msg = new BMInMsgGetMic();
            break;
        case 114:
            msg = new BMInMsgPutMic();
            break;
        case 115:
            msg = new BMInMsgVoice();
            break;
        case 116:
            msg = new BMInMsgEnableVPM();
            break;
        case 117:
            msg = new BMInMsgVPM();
            break;
        case 118:
            msg = new BMInMsgQuitVPM();
            break;
        case 119:
            msg = new BMInMsgBroadcast();
            break;
        // The case values are not in numeric order. Check the whole switch before adding an order,
        // to avoid a duplicate label.
        case 128:
            msg = new BMInMsgHearBeat();
            break;
        case 124:
            msg = new BMInMsgRegUser();
            break;
        case 125:
            msg = new BMInMsgModifyUser();
            break;
        case 127:
            msg = new BMInMsgPreEnterRoom();
            break;
        case 145:
            msg = new BMInMsgChangeVideoFormat();
            break;
        case 131:
            msg = new BMInMsgChangeVideoSupported();
            break;
        case 132:
            msg = new BMInMsgGetShowMeeting();
            break;
        case 133:
            msg = new BMInMsgPutShowMeeting();
            break;
        case 134:
            msg = new BMInMsgVideo();
            break;
        case 135:
            msg = new BMInMsgTestNet();
            break;
        case 136:
            msg = new BMInMsgInOutShowMeeting();
            break;
        case 137:
            msg = new BMInMsgFindUser();
            break;
        case 138:
                 msg = new BMInMsgTransferCredit();
                 break;
        case 141:
            msg = new BMInMsgPVideoClose();
            break;
        case 140:
            msg = new BMInMsgChangePVideo();
            break;
        case 144:
            msg = new BMInMsgChangeUserDefData();
            break;
        case 148:
            msg = new BMInMsgChangeLocation();
            break;
        case 146:
            msg = new BMInMsgFile();
            break;
        // Orders 146 and 147 both build BMInMsgFile. Callers tell them apart only by order; isPub
        // returns false for 147.
        case 147:
            msg = new BMInMsgFile();
            break;
        case 150:
            msg = new BMInMsgError();
            break;
        // The fallback object's decode reads no bytes and returns the offset it was given.
        default:
           		msg = new BMInMsgNotSupport();
                LogUtils.e(TAG, "Message order " + order.content + " not supported.");
          		break;
        }

        // 设置消息属性
        msg.length = length;
        msg.order = order;
        // Sequence is not read from the wire. It holds the outgoing counter's value at decode
        // time, taken as an int.
        msg.sequence = new BMInteger(BMOutMsg.sSequenceNo.content);
        msg.P1 = p1;
        msg.P2 = p2;

        return msg;
    }

    /**
     * Maps P1 of an order-112 message to its operation subclass. For any other value it logs an
     * error and returns the fallback BMInMsgNotSupport.
     */
    private static BMInMsg getOPInstance(int type){
    	BMInMsg ret = null;
        switch (type) {
		case 3:
			ret = new BMInMsgOPSetName();
			break;
		case 9:
			ret = new BMInMsgOPMicLock();
			break;
		case 8:
			ret = new BMInMsgOPRoomLock();
			break;
		case 17:
			ret = new BMInMsgOPRoomBc();
			break;
		case 19:
			ret = new BMInMsgOPSiteBc();
			break;
		case 18:
			ret =  new BMInMsgOPCateBc();
			break;
		case 34:
			ret = new BMInMsgOPCateCast();
			break;
		case 20:
			ret = new BMInMsgOPShowMeeting();
			break;
		case 10:
			ret = new BMInMsgOPNoVoice();
			break;
		case 11:
			ret = new BMInMsgOPNoReqVoice();
			break;
		case 12:
			ret = new BMInMsgOPNoText();
			break;
		case 13:
			ret = new BMInMsgOPNoReqText();
			break;
		case 14:
			ret = new BMInMsgOPNoVideo();
			break;
		case 15:
			ret = new BMInMsgOPNoReqVideo();
			break;
		case 16:
			ret = new BMInMsgOPClearNo();
			break;
		case 29:
			ret = new BMInMsgOPBan();
			break;
		case 30:
			ret = new BMInMsgOPSetRestricted();
			break;
		case 31:
			ret = new BMInMsgOPSetDefData();
			break;
		case 7:
			ret = new BMInMsgOPSetTopic();
			break;
		case 24:
			ret = new BMInMsgOPSetRoomName();
			break;
		case 25:
			ret = new BMInMsgOPQueryInfo();
			break;
		case 33:
			ret = new BMInMsgOPMoveUser();
			break;
		case 1:
			ret = new BMInMsgOPKick();
			break;
		case 2:
			ret = new BMInMsgOPGetMic();
			break;
		case 4:
			ret = new BMInMsgOPSetLevel();
			break;
		case 5:
			ret = new BMInMsgOPSetUserDef();
			break;
		case 6:
			ret = new BMInMsgOPVPM();
			break;
		case 21:
			ret = new BMInMsgOPPutMic();
			break;
		case 22:
			ret = new BMInMsgOPGetShowMeeting();
			break;
		case 23:
			ret = new BMInMsgOPPutShowMeeting();
			break;
		case 32:
			ret = new BMInMsgOPInterceptVoice();
			break;
		default:
			LogUtils.e(TAG, "Operation message " + type + " not supported.");
			ret = new BMInMsgNotSupport();
			break;
		}
		return ret;
    }
    
    /** 
     * 解析消息体 
     * @return 解码结束的位置
     * */
    public abstract int decode(byte[] data, int offset, int len);

    /** 消息处理函数 */
    public abstract void onRecv();
}
