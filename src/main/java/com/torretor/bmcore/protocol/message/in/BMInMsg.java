/*
 * Turns raw socket bytes into received-message objects. decodeHead reads the fixed header, picks a
 * concrete subclass from the order code (and, for operation messages, from P1 via getOPInstance),
 * then copies the header fields onto it. The caller then calls decode on that object to read the
 * body, and onRecv to handle it. decodeHead returns only the message and not the offset reached
 * after the header, so the caller must know where the body starts. Every branch of both switches
 * assigns an object, so decodeHead never returns null, whatever the order value.
 */
package com.torretor.bmcore.protocol.message.in;

import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.message.BMMessage;
import com.torretor.bmcore.protocol.message.out.BMOutMsg;
import com.torretor.bmcore.protocol.type.BMInteger;
import com.torretor.bmcore.protocol.type.BMShort;
import com.torretor.common.util.log.LogUtils;

/**
 * Base class of the incoming message types; each subclass adds its body fields and must read them
 * in decode in wire order, returning the offset just past the last byte read.
 */
abstract public class BMInMsg  extends BMMessage {
    /**
     * Tag used by the header log lines and the unsupported-order errors below.
     */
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
        // Fresh holders on each call: the returned message keeps references to length, order, p1
        // and p2, so sharing them across calls would let one message's header change another's.
        BMShort version = new BMShort((short) 0);
        BMShort length = new BMShort((short) 0);
        BMInteger order = new BMInteger(0);
        BMInteger p1 = new BMInteger(0);
        BMInteger p2 = new BMInteger(0);

        // Each decode returns the offset just past the value it read, so these reads must stay in
        // this order: version, length, eight unread bytes, order, P1, P2.
        offset = version.decode(data, offset);
        offset = length.decode(data, offset);
        // The skipped bytes are not stored anywhere, so crcVerify stays unset on decoded messages;
        // the version read above is likewise only logged and never copied onto the message.
        offset += 8; // skip 8 bytes
        offset = order.decode(data, offset);
        offset = p1.decode(data, offset);
        offset = p2.decode(data, offset);

        // video (134) and voice (115) messages are logged verbosely only
        if(Order.BMO_VIDEO != order.content && Order.BMO_VOICE != order.content) {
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

        // The order code alone picks the subclass; an unknown code falls to the default and
        // becomes BMInMsgNotSupport, whose decode reads no body bytes.
        switch (order.content) {
         case Order.BMO_LOGIN:
                msg = new BMInMsgLogin();
                break;
        case Order.BMO_ENTERROOM:
            msg = new BMInMsgEnterRoom();
            break;
        case Order.BMO_QUITROOM:
            msg = new BMInMsgQuitRoom();
            break;
        case Order.BMO_PUBTEXT:
                msg = new BMInMsgPubText();
                break;
        case Order.BMO_PRITEXT:
            msg = new BMInMsgPriText();
            break;
        case Order.BMO_USER:
            msg = new BMInMsgUser();
            break;
        case Order.BMO_CHANGENICK:
            msg = new BMInMsgChangeNick();
            break;
        case Order.BMO_CHANGEUSERDEF:
            msg = new BMInMsgChangeUserDef();
            break;
        case Order.BMO_ROOMLIST:
            msg = new BMInMsgRoomlist();
            break;
        case Order.BMO_ROOM:
            msg = new BMInMsgRoom();
            break;
        case Order.BMO_NEWUSER:
             msg = new BMInMsgNewUser();
            break;
        case Order.BMO_OP:
            // getOPInstance returns BMInMsgNotSupport for a p1 it does not list.
            msg = getOPInstance(p1.content);
            break;
        case Order.BMO_GETMIC:
            msg = new BMInMsgGetMic();
            break;
        case Order.BMO_PUTMIC:
            msg = new BMInMsgPutMic();
            break;
        case Order.BMO_VOICE:
            msg = new BMInMsgVoice();
            break;
        case Order.BMO_ENABLEVPM:
            msg = new BMInMsgEnableVPM();
            break;
        case Order.BMO_VPM:
            msg = new BMInMsgVPM();
            break;
        case Order.BMO_QUITVPM:
            msg = new BMInMsgQuitVPM();
            break;
        case Order.BMO_BROADCAST:
            msg = new BMInMsgBroadcast();
            break;
        case Order.BMO_LIVING:
            msg = new BMInMsgHearBeat();
            break;
        case Order.BMO_REGUSER:
            msg = new BMInMsgRegUser();
            break;
        case Order.BMO_MODIFYUSER:
            msg = new BMInMsgModifyUser();
            break;
        case Order.BMO_PREENTERROOM:
            msg = new BMInMsgPreEnterRoom();
            break;
        case Order.BMO_CHANGEVIDEOFORMAT:
            msg = new BMInMsgChangeVideoFormat();
            break;
        case Order.BMO_CHANGEVIDEOSUPPORTED:
            msg = new BMInMsgChangeVideoSupported();
            break;
        case Order.BMO_GETSHOWMEETING:
            msg = new BMInMsgGetShowMeeting();
            break;
        case Order.BMO_PUTSHOWMEETING:
            msg = new BMInMsgPutShowMeeting();
            break;
        case Order.BMO_VIDEO:
            msg = new BMInMsgVideo();
            break;
        case Order.BMO_TESTNET:
            msg = new BMInMsgTestNet();
            break;
        case Order.BMO_INOUTSHOWMEETING:
            msg = new BMInMsgInOutShowMeeting();
            break;
        case Order.BMO_FINDUSER:
            msg = new BMInMsgFindUser();
            break;
        case Order.BMO_TRANSFERCREDIT:
                 msg = new BMInMsgTransferCredit();
                 break;
        case Order.BMO_PVIDEOCLOSE:
            msg = new BMInMsgPVideoClose();
            break;
        case Order.BMO_CHANGEPVIDEO:
            msg = new BMInMsgChangePVideo();
            break;
        case Order.BMO_CHANGEUSERDEFDATA:
            msg = new BMInMsgChangeUserDefData();
            break;
        case Order.BMO_CHANGELOCATION:
            msg = new BMInMsgChangeLocation();
            break;
        // Public and private file messages share one class; the copied order field is what tells
        // them apart afterwards.
        case Order.BMO_PUB_FILE:
            msg = new BMInMsgFile();
            break;
        case Order.BMO_PRI_FILE:
            msg = new BMInMsgFile();
            break;
        case Order.BMO_ERROR:
            msg = new BMInMsgError();
            break;
        default:
           		// The returned object still gets the header copied below, so callers can read its
           		// order, P1 and P2 even though its body is skipped.
           		msg = new BMInMsgNotSupport();
                LogUtils.e(TAG, "Message order " + order.content + " not supported.");
          		break;
        }

        // 设置消息属性
        msg.length = length;
        // P1 and P2 replace the zero-valued holders that BMMessage's constructor created.
        msg.order = order;
        // sequence is not read from the wire: it takes the value of BMOutMsg.sSequenceNo at decode
        // time, copied into a new holder, so later changes to that counter do not alter this
        // message.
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
    	// Several classes are named differently from their constant: SETRESTRICT gives
    	// BMInMsgOPSetRestricted, SETEXTDATA2 gives BMInMsgOPSetDefData, SETEXTDATA1 gives
    	// BMInMsgOPSetUserDef and INTERCEPTVPM gives BMInMsgOPInterceptVoice.
    	BMInMsg ret = null;
        switch (type) {
		case Order.BMO_OP_SETNAME:
			ret = new BMInMsgOPSetName();
			break;
		case Order.BMO_OP_MICLOCK:
			ret = new BMInMsgOPMicLock();
			break;
		case Order.BMO_OP_ROOMLOCK:
			ret = new BMInMsgOPRoomLock();
			break;
		case Order.BMO_OP_ROOMBC:
			ret = new BMInMsgOPRoomBc();
			break;
		case Order.BMO_OP_SITEBC:
			ret = new BMInMsgOPSiteBc();
			break;
		case Order.BMO_OP_CATEBC:
			ret =  new BMInMsgOPCateBc();
			break;
		case Order.BMO_OP_CATECAST:
			ret = new BMInMsgOPCateCast();
			break;
		case Order.BMO_OP_SHOWMEETING:
			ret = new BMInMsgOPShowMeeting();
			break;
		case Order.BMO_OP_NOVOICE:
			ret = new BMInMsgOPNoVoice();
			break;
		case Order.BMO_OP_NOREQVOICE:
			ret = new BMInMsgOPNoReqVoice();
			break;
		case Order.BMO_OP_NOTEXT:
			ret = new BMInMsgOPNoText();
			break;
		case Order.BMO_OP_NOREQTEXT:
			ret = new BMInMsgOPNoReqText();
			break;
		case Order.BMO_OP_NOVIDEO:
			ret = new BMInMsgOPNoVideo();
			break;
		case Order.BMO_OP_NOREQVIDEO:
			ret = new BMInMsgOPNoReqVideo();
			break;
		case Order.BMO_OP_CLEARNO:
			ret = new BMInMsgOPClearNo();
			break;
		case Order.BMO_OP_BAN:
			ret = new BMInMsgOPBan();
			break;
		case Order.BMO_OP_SETRESTRICT:
			ret = new BMInMsgOPSetRestricted();
			break;
		case Order.BMO_OP_SETEXTDATA2:
			ret = new BMInMsgOPSetDefData();
			break;
		case Order.BMO_OP_SETTOPIC:
			ret = new BMInMsgOPSetTopic();
			break;
		case Order.BMO_OP_SETROOMNAME:
			ret = new BMInMsgOPSetRoomName();
			break;
		case Order.BMO_OP_QUERYINFO:
			ret = new BMInMsgOPQueryInfo();
			break;
		case Order.BMO_OP_MOVEUSER:
			ret = new BMInMsgOPMoveUser();
			break;
		case Order.BMO_OP_KICK:
			ret = new BMInMsgOPKick();
			break;
		case Order.BMO_OP_GETMIC:
			ret = new BMInMsgOPGetMic();
			break;
		case Order.BMO_OP_SETLEVEL:
			ret = new BMInMsgOPSetLevel();
			break;
		case Order.BMO_OP_SETEXTDATA1:
			ret = new BMInMsgOPSetUserDef();
			break;
		case Order.BMO_OP_VPM:
			ret = new BMInMsgOPVPM();
			break;
		case Order.BMO_OP_PUTMIC:
			ret = new BMInMsgOPPutMic();
			break;
		case Order.BMO_OP_GETSHOWMEETING:
			ret = new BMInMsgOPGetShowMeeting();
			break;
		case Order.BMO_OP_PUTSHOWMEETING:
			ret = new BMInMsgOPPutShowMeeting();
			break;
		case Order.BMO_OP_INTERCEPTVPM:
			ret = new BMInMsgOPInterceptVoice();
			break;
		// This error reports the operation type taken from P1, not the order code.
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
