package stubs.chat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the chat server's side of the client's wire format (BM protocol, PROTOCOL.md §1):
 * a 24-byte little-endian header (version 28002, body length, sequence, CRC, order, P1, P2) and a
 * body of fields P3, P4, ... (int32, byte, string = uint16 byte count + UTF-8, raw bytes last).
 * Frames written here carry sequence and CRC 0; the client ignores both, and the stand-in does not
 * check the client's. A test can use it to speak as a second client.
 */
public final class ChatCodec {

    /** The client reads bodies into a 1024-byte buffer and drops the connection on longer ones. */
    public static final int MAX_BODY = 1024;
    private static final short VERSION = 28002;

    private ChatCodec() {
    }

    /** One frame; the body fields are read in order with i(), b(), s() and rest(). */
    public static final class Frame {
        public final int order;
        public final int p1;
        public final int p2;
        public final byte[] body;
        private final ByteBuffer in;

        Frame(int order, int p1, int p2, byte[] body) {
            this.order = order;
            this.p1 = p1;
            this.p2 = p2;
            this.body = body;
            this.in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        }

        /** The next int32, or 0 past the end (as the client decodes a short body). */
        public int i() {
            return in.remaining() >= 4 ? in.getInt() : 0;
        }

        public byte b() {
            return in.hasRemaining() ? in.get() : 0;
        }

        public String s() {
            if (in.remaining() < 2) {
                return "";
            }
            byte[] b = new byte[Math.min(in.getShort() & 0xFFFF, in.remaining())];
            in.get(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        public byte[] rest() {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            return b;
        }

        @Override
        public String toString() {
            return "order=" + order + " P1=" + p1 + " P2=" + p2 + " len=" + body.length;
        }
    }

    /** Reads one frame, or returns null at the end of the stream. */
    public static Frame read(DataInputStream in) throws IOException {
        byte[] head = new byte[24];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        byte[] body = new byte[h.getShort(2) & 0xFFFF];
        in.readFully(body);
        return new Frame(h.getInt(12), h.getInt(16), h.getInt(20), body);
    }

    /** A body being built, field by field from P3. */
    public static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Body i(int v) {
            out.write(v);
            out.write(v >>> 8);
            out.write(v >>> 16);
            out.write(v >>> 24);
            return this;
        }

        public Body b(int v) {
            out.write(v);
            return this;
        }

        public Body s(String v) {
            byte[] b = v == null ? new byte[0] : v.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b.length >>> 8);
            out.writeBytes(b);
            return this;
        }

        public Body raw(byte[] v) {
            out.writeBytes(v);
            return this;
        }

        /** The whole frame with this body, written in one piece. */
        public byte[] frame(int order, int p1, int p2) {
            byte[] body = out.toByteArray();
            if (body.length > MAX_BODY) {
                throw new IllegalArgumentException("body of " + body.length + " bytes for order " + order);
            }
            return ByteBuffer.allocate(24 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(VERSION).putShort((short) body.length).putInt(0).putInt(0)
                    .putInt(order).putInt(p1).putInt(p2).put(body).array();
        }
    }

    /** A frame with an empty body. */
    public static byte[] frame(int order, int p1, int p2) {
        return new Body().frame(order, p1, p2);
    }
}
