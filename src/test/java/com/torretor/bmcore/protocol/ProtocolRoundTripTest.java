/*
 * Checks that messages built by the client's out classes encode into bytes that BMInMsg decodes
 * into the matching in class, with order, params and text intact. roundTrip is shared by both
 * tests: it encodes into a buffer, decodes the 24-byte head, checks that the head's length equals
 * the body length, then decodes the body. One test covers public and private text, including
 * non-ASCII content; the other covers operation messages, an empty body, and a room's default
 * topic.
 */
package com.torretor.bmcore.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torretor.bmcore.protocol.message.BMMessage;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgEnterRoom;
import com.torretor.bmcore.protocol.message.in.BMInMsgOPCateBc;
import com.torretor.bmcore.protocol.message.in.BMInMsgPriText;
import com.torretor.bmcore.protocol.message.in.BMInMsgPubText;
import com.torretor.bmcore.protocol.message.in.BMInMsgRoom;
import com.torretor.bmcore.protocol.message.out.BMOutMsg;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPCateBc;
import com.torretor.bmcore.protocol.message.out.BMOutMsgOPInterceptText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgPriText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgPubText;
import com.torretor.bmcore.protocol.message.out.BMOutMsgText;
import com.torretor.bmcore.protocol.type.BMInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message encoded by the client's own out classes decodes through BMInMsg into the matching in class.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRoundTripTest {

    private static BMInMsg roundTrip(BMOutMsg out) {
        byte[] buf = new byte[1024];
        int len = out.encode(buf);
        BMInMsg in = BMInMsg.decodeHead(buf, 0);
        // The head's length counts only the body after the 24-byte head: a message encoding to 60
        // bytes must report 36.
        assertEquals(len - 24, in.length.content);
        // The body is decoded from offset 24 using the length the head reported.
        in.decode(buf, 24, in.length.content);
        return in;
    }

    @Test
    public void textMessagesKeepOrderParamsAndUnicodeContent() {
        // The login reply (101) hands the client its CRC scrambler.
        BMMessage.sCRCscrambler = new BMInteger(0x5a5a);
        BMOutMsgText pub = new BMOutMsgPubText();
        pub.setP1MyUid(7);
        pub.setP2TargetUid(0);
        pub.setP3Content("hello |B| \u0645\u0631\u062d\u0628\u0627");
        BMInMsg in = roundTrip(pub);
        assertTrue(in instanceof BMInMsgPubText);
        // A public text message travels as order 104.
        assertEquals(104, in.order.content);
        assertEquals(7, in.P1.content);
        assertEquals("hello |B| \u0645\u0631\u062d\u0628\u0627", ((BMInMsgPubText) in).P3.content);

        BMOutMsgText pri = new BMOutMsgPriText();
        pri.setP1MyUid(3);
        pri.setP2TargetUid(9);
        pri.setP3Content("psst");
        in = roundTrip(pri);
        assertTrue(in instanceof BMInMsgPriText);
        // The private text keeps its target uid 9 in P2.
        assertEquals(9, in.P2.content);
    }

    @Test
    public void operationMessagesDecodeWhole() {
        // The scrambler is static state, so each test sets it itself rather than relying on which
        // test ran first.
        BMMessage.sCRCscrambler = new BMInteger(0x5a5a);
        BMOutMsgOPCateBc cate = new BMOutMsgOPCateBc();
        cate.setP3Type(1);
        cate.setP4MyUgid(1002);
        cate.setP5Nickname("Op");
        cate.setP6Message("to the cate");
        assertEquals("to the cate", ((BMInMsgOPCateBc) roundTrip(cate)).P6.content);
        // 112/26 has no in class of its own.
        BMOutMsgOPInterceptText intercept = new BMOutMsgOPInterceptText();
        intercept.setP2MyUid(7);
        intercept.setP4IsIntercept(1);
        // The decoded message carries the sub-type 26 in P1.
        assertEquals(26, roundTrip(intercept).P1.content);
        // Decoding an empty body returns the offset where decoding stopped: 24 plus zero bytes
        // read.
        assertEquals(24, new BMInMsgEnterRoom().decode(new byte[24], 24, 0));
        // A room from the room list (110) has no topic yet.
        assertEquals("#|NPUT|#", new ChatRoom(new BMInMsgRoom()).getNewRoomTopicWithPubText(false));
    }
}
