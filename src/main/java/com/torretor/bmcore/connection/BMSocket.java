/*
 * Keeps one TCP connection to a chat server and moves binary protocol messages over it on two
 * background threads. Outgoing messages go into a concurrent queue through sendRequest, and the
 * send thread drains the whole queue into the socket under a shared lock. A connect request closes
 * any old socket, opens a new one and then runs readLoop on the receive thread. readLoop blocks
 * there, decoding each head and body and publishing it through EventCenter until the connection
 * fails. connect must be called before reconnect, since the address is set only there, and a lost
 * connection is reported by asking the chat room manager to quit the room.
 */
package com.torretor.bmcore.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.torretor.bmcore.manager.IRemoteMessage;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.message.BMMessage;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.out.BMOutMsg;
import com.torretor.bmcore.protocol.message.out.BMOutMsgLogin;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.log.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BMSocket {
    private static final String TAG = "BMSocket";
    private static BMSocket instance = null;

    private String ip;
    private int port;

    private Socket socket;
    private DataOutputStream socketOut;
    private DataInputStream socketIn;
    /**
     * Held whenever the socket or its streams are replaced, written or checked, and around each
     * use of sendbuf.
     */
    private final Object mutex = new Object();

    private static final int MSG_CONNECT_SOCKET = 0x1001;
    private static final int MSG_RELOGIN = 0x10002;
    private static final int MSG_SEND = 0x10003;
    private static final int MSG_CLOSE_SOCKET = 0x10004;
    /**
     * recvHandler runs connects followed by the blocking read loop; sendHandler runs only queue
     * drains, so writes are not held up behind a pending read.
     */
    private SocketHandler recvHandler;
    private SocketHandler sendHandler;

    /**
     * One buffer is reused for every encoded message, so it is only touched while mutex is held.
     */
    private byte[] sendbuf = new byte[MAX_BODY_LENGTH];

    /**
     * A concurrent queue lets sendRequest add from any thread while the send thread polls;
     * messages wait here while no socket is open.
     */
    private Queue<BMOutMsg> messageOut;

    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_BODY_LENGTH = 1024;

    private BMSocket()
    {
        messageOut = new ConcurrentLinkedQueue<BMOutMsg>();
        HandlerThread recvThread = new HandlerThread("socket_recv_thread");
        recvThread.start();
        recvHandler = new SocketHandler(recvThread.getLooper());

        HandlerThread sendThread = new HandlerThread("socket_send_thread");
        sendThread.start();
        sendHandler = new SocketHandler(sendThread.getLooper());
    }

    /**
     * Lazily creates the single instance, which starts both handler threads on first use.
     */
    public static BMSocket getInstance()
    {
        if (null == instance) {
            instance = new BMSocket();
        }

        return instance;
    }

    /**
     * Builds the login message from the stored LoginInfo and only queues it, so it goes out once a
     * socket is open. A positive uid takes its extra data from the chat config's user define
     * value; any other uid takes the configured user icon.
     */
    private void login()
    {
        BMOutMsgLogin msg = new BMOutMsgLogin();
        int ugid = LoginInfo.getInstance().getUid();
        msg.setP1Ugid(ugid);
        if (ugid > 0) {
            msg.setP2ExtData1(ManagerProxy.getManager(IConfigManager.class).getChatConfig().getUserDefine());
        } else {
            msg.setP2ExtData1(ManagerProxy.getManager(IConfigManager.class).getUserIcon());
        }
        msg.setP4Password(LoginInfo.getInstance().getPassword());
        msg.setP5NickName(LoginInfo.getInstance().getNickName());
        msg.setP6Warrant(LoginInfo.getInstance().getWarrant());
        msg.setP7ExtData2(LoginInfo.getInstance().getExtData2());
        sendRequest(msg);
    }

    /**
     * Stores the address for this and later reconnects, then has the receive thread replace any
     * open socket. Connect requests run one at a time on that thread, each after the previous
     * readLoop has returned.
     */
    public void connect(String ip, int port)
    {
        this.ip = ip;
        this.port = port;
        recvHandler.sendEmptyMessage(MSG_CONNECT_SOCKET);
    }

    /**
     * Opens a new connection and logs in on it; the login waits in the queue until the socket opens.
     */
    public void reconnect() {
        recvHandler.sendEmptyMessage(MSG_CONNECT_SOCKET);
        // If the send thread sees no connection yet it skips the drain, and openSocket posts a new
        // one because the queue is then non-empty.
        login();
    }

    /**
     * On failure the exception is only logged and the result is still true, so readLoop's
     * isSocketConnected check is what ends a failed attempt; with socket left null, readLoop
     * returns at once without quitting the room.
     */
    private boolean openSocket()
    {
        try {
            synchronized (mutex){
                socket = new Socket(ip, port);
                socketOut = new DataOutputStream(socket.getOutputStream());
                socketIn = new DataInputStream(socket.getInputStream());
                LogUtils.i(TAG, "Successful to open socket.");
                // Messages queued while disconnected were skipped, because MSG_SEND is ignored
                // without a connection, so a drain is posted here.
                if (!messageOut.isEmpty()) {
                    sendHandler.sendEmptyMessage(MSG_SEND);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to open socket with error:" + e);
        }

        return true;
    }

    /**
     * A drain is posted only while the queue holds fewer than three messages, and later additions
     * rely on the pending drain, which empties the whole queue. Example: with two messages
     * waiting, adding a third posts nothing.
     */
    public void sendRequest(BMOutMsg msg)
    {
        messageOut.add(msg);
        if (messageOut.size() < 3) {
            sendHandler.sendEmptyMessage(MSG_SEND);
        }
    }

    private void sendRequestInternal()
    {
        try {
            BMOutMsg msg;
            synchronized (mutex){
                // Polls until the queue is empty, so one MSG_SEND sends every message queued
                // before and during the drain.
                msg = messageOut.poll();
                int len;
                while (msg != null) {
                    // encode fills the shared buffer and returns the byte count to write.
                    len = msg.encode(sendbuf);
                    socketOut.write(sendbuf, 0, len);

                    if (msg.order.content == Order.BMO_VOICE || msg.order.content == Order.BMO_VIDEO) {
                        LogUtils.v(TAG, "Sent message: Order=" + msg.order + ";Len=" + len + ";P1=" + msg.P1 + ";P2=" + msg.P2);
                    } else {
                        LogUtils.d(TAG, "Sent message: Order=" + msg.order + ";Len=" + len + ";P1=" + msg.P1 + ";P2=" + msg.P2);
                    }
                    msg = messageOut.poll();
                }
            }
        } catch (Exception e) {
            // The message being written was already polled, so it is dropped rather than retried;
            // the messages after it stay queued.
            LogUtils.e(TAG, "Fail to write data to socket" + e);
            e.printStackTrace();
            // A failed write means the connection is gone: quit as readLoop does after a read error.
            if (e instanceof IOException && isSocketConnected()) {
                ManagerProxy.getManager(IChatRoomManager.class).quitRoom(ErrorCode.BM_CLIENT_ERROR_SOCKET);
            }
        }
    }

    /**
     * Nulling the fields makes isSocketConnected false, which stops the send handler from writing
     * and lets readLoop end without quitting the room. Closing the socket while readLoop is
     * blocked in readFully makes that read throw, so the loop exits.
     */
    public boolean closeSocket()
    {
        LogUtils.i(TAG, "Try close socket");
        try {
            synchronized (mutex) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                if (socketOut != null) {
                    socketOut.close();
                    socketOut = null;
                }

                if (socketIn != null) {
                    socketIn.close();
                    socketIn = null;
                }
                LogUtils.i(TAG, "Successful to close socket.");
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "Fail to close socket with error "  + e);
        }

        return true;
    }

    /**
     * Socket.isConnected stays true once a connection was made, even after the peer closes, so
     * this mainly reports whether closeSocket has cleared the field.
     */
    public boolean isSocketConnected() {
        synchronized (mutex) {
            return (socket != null && socket.isConnected());
        }
    }

    /**
     * Runs on the receive thread and blocks it for the life of the connection.
     */
    public void readLoop() {
        while (isSocketConnected()) {
            // message head is 24 bytes
            byte[] bm_head_buff = new byte[BMMessage.BMMSG_HEAD_SIZE];
            byte[] bm_body_buff = new byte[MAX_BODY_LENGTH];
            try {
                // Blocks until a whole head has arrived; a close by the server ends the loop here.
                socketIn.readFully(bm_head_buff, 0, BMMessage.BMMSG_HEAD_SIZE);
                BMInMsg msg = BMInMsg.decodeHead(bm_head_buff, 0);

                short len = msg.length.content;

                /*the msg body's length is illegal*/
                if(len < 0 || len > MAX_BODY_LENGTH){
                    // Reading stops without consuming a body. A head length of 2000 is over the
                    // 1024 limit, so the loop breaks, and because the socket is still set, the
                    // room is quit below.
                    LogUtils.w(TAG, "The length in message head is : " + len);
                    break;
                }

                LogUtils.d(TAG, "Receive a message: Order=" + msg.order.content + ";Len=" + msg.length.content + ";P1=" + msg.P1.content + ";P2=" + msg.P2.content);
                socketIn.readFully(bm_body_buff, 0, len);
                msg.decode(bm_body_buff, 0, len);

                // Each decoded message goes to IRemoteMessage listeners under event id 256, on
                // this receive thread.
                EventCenter.notifyEvent(IRemoteMessage.class, 256, msg);
            } catch (Exception e) {
                LogUtils.e(TAG, "Fail to read data from socket with error " + e);
                e.printStackTrace();
                break;
            }
        }
        // This is reached after a bad length or a read error; the room is quit only if closeSocket
        // has not already cleared the socket.
        if(isSocketConnected()){
            ManagerProxy.getManager(IChatRoomManager.class).quitRoom(ErrorCode.BM_CLIENT_ERROR_SOCKET);
        }
    }

    /**
     * connect and send handler
     */
    class SocketHandler extends Handler{

        public SocketHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both handlers share this switch; connect messages are posted only to recvHandler and
            // send messages only to sendHandler.
            switch (msg.what){
                case MSG_CONNECT_SOCKET:
                    closeSocket();
                    openSocket();
                    readLoop();
                    break;
                case MSG_SEND:
                    // Without a connection the queue is left untouched for openSocket to drain
                    // later.
                    if (isSocketConnected()) {
                        sendRequestInternal();
                    }
                    break;
            }
        }
    }

}
