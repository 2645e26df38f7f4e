package com.torretor;

import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.chat.ChatCodec;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * Another user on the chat stand-in, for jobs that need one: logs in with a warrant the credential
 * stand-in issued, enters a room, sends frames and collects what the server sends it.
 */
public class SecondClient implements AutoCloseable {

    private final Socket socket;
    private final LinkedBlockingQueue<Frame> received = new LinkedBlockingQueue<>();
    /** This client's seq in its room (from 127), once it entered. */
    public int seq;

    /** Logs in as a guest (uid 0) or a member, and enters roomId. */
    public SecondClient(int uid, String nick, String password, int roomId) throws Exception {
        String warrant = AppFlow.warrant(uid, nick);
        socket = new Socket("chat.sample.example", 8686);
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    received.add(ChatCodec.read(in));
                }
            } catch (IOException e) {
                // closed
            }
        }, "second-client");
        reader.setDaemon(true);
        reader.start();
        send(new Body().i(21).s(password == null ? "" : password).s(nick).s(warrant).s("000000").frame(101, uid, 0));
        await(101, f -> true);
        send(new Body().i(0).s("").frame(102, roomId, 0));
        seq = await(127, f -> true).p2;
    }

    public void send(byte[] frame) throws IOException {
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    /** Waits up to AppFlow.WAIT for a frame of this order that matches, dropping the others before it. */
    public Frame await(int order, Predicate<Frame> match) throws InterruptedException {
        long end = System.currentTimeMillis() + AppFlow.WAIT;
        while (System.currentTimeMillis() < end) {
            Frame f = received.poll(50, TimeUnit.MILLISECONDS);
            if (f != null && f.order == order && match.test(f)) {
                return f;
            }
        }
        assertNotNull("frame " + order, null);
        return null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
