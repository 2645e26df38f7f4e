/*
 * Serves the app's chat protocol over TCP on the loopback address. start loads the rooms from the
 * properties file and starts an accept thread and an idle-check thread. Each accepted socket
 * becomes a Client, whose reader thread decodes frames with ChatCodec and hands each one to handle
 * while holding LOCK; handle routes by order number to login, room entry, text, mic, private
 * voice, video and operator commands. Rooms and clients are shared static state kept under LOCK,
 * and each client's replies go out in order on its single writer thread.
 */
package stubs.chat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;
import stubs.web.Accounts;
import stubs.web.Warrants;

/**
 * Stand-in for the chat server: TCP on the loopback address, port 8686, speaking the client's BM
 * protocol (PROTOCOL.md §1-4, checklist §7). Rooms come from stubs/data/chat/rooms.properties,
 * members and warrants from the web stand-in (stubs.web.Accounts, stubs.web.Warrants). One thread
 * reads each client; every request is handled under one lock, and each client's frames leave in
 * order on its own writer thread. A TCP close counts as leaving.
 */
public final class ChatStandIn {

    public static final int PORT = 8686;
    private static final Object LOCK = new Object();
    private static final Random RANDOM = new Random();
    /** Privilege bit (ChatRoomManager.PRIVILEGE_*) that each 112 sub-code needs; -1 = not supported. */
    private static final int[] OP_BIT = {-1, 7, 0, 2, 10, 3, 9, 12, 11, 0, 5, 5, 6, 4, 1, 1, 8, 14, 25, 25,
            14, 0, 1, 1, 14, 22, 19, -1, -1, -1, 10, 21, 19, 24, 25};
    /** 112 sub-codes whose P3 is a target user seq. */
    private static final Set<Integer> TARGETED = Set.of(1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 14, 15, 16, 21,
            22, 23, 25, 30, 31, 32, 33);

    private static final String[] TOPIC_FLAGS = {"|NPUT|", "|NPT|", "|NVPM|", "|NPV|", "|AF9|"};

    private static ServerSocket server;
    private static final List<Client> clients = new ArrayList<>();
    private static final Map<Integer, Room> rooms = new TreeMap<>();
    private static boolean echoText;
    /** A user in a room who sends nothing for this long is idled out (150/46); 0 = never. */
    private static volatile long idleMillis;

    private ChatStandIn() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        load();
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("chat stand-in cannot listen on " + PORT, e);
        }
        Thread t = new Thread(ChatStandIn::acceptLoop, "chat-accept");
        t.setDaemon(true);
        t.start();
        Thread idle = new Thread(ChatStandIn::idleLoop, "chat-idle");
        idle.setDaemon(true);
        idle.start();
        log("listening on port " + PORT);
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        synchronized (LOCK) {
            for (Client c : new ArrayList<>(clients)) {
                c.room = null;
                c.close();
            }
            clients.clear();
            rooms.clear();
        }
        log("stopped");
    }

    private static void acceptLoop() {
        ServerSocket ss = server;
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                synchronized (LOCK) {
                    clients.add(c);
                }
                Thread t = new Thread(c, "chat-client-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Overrides the data file's idleSeconds until the next start (a run that needs an idle-out soon). */
    public static void setIdleSeconds(int seconds) {
        idleMillis = seconds * 1000L;
    }

    /** Twice a second: a user in a room whose last frame is older than idleMillis gets 150/46, and so does the room. */
    private static void idleLoop() {
        ServerSocket ss = server;
        while (!ss.isClosed()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (LOCK) {
                long now = System.currentTimeMillis();
                for (Client c : new ArrayList<>(clients)) {
                    if (idleMillis > 0 && c.room != null && now - c.lastHeard > idleMillis) {
                        log(c.nick + " idled out");
                        leave(c, ChatCodec.frame(150, 46, c.seq), true);
                    }
                }
            }
        }
    }

    private static void load() {
        Properties p = new Properties();
        File file = new File(System.getProperty("user.dir"), "stubs/data/chat/rooms.properties");
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        echoText = Boolean.parseBoolean(p.getProperty("echoText", "false"));
        idleMillis = Long.parseLong(p.getProperty("idleSeconds", "0")) * 1000L;
        synchronized (LOCK) {
            rooms.clear();
            for (String key : p.stringPropertyNames()) {
                if (key.matches("room\\.\\d+\\.name")) {
                    Room r = new Room(Integer.parseInt(key.split("\\.")[1]), p);
                    rooms.put(r.id, r);
                }
            }
        }
    }

    private static void log(String text) {
        System.out.println("[chat] " + text);
    }

    // ---- requests -------------------------------------------------------------------------------

    private static void handle(Client c, Frame f) {
        if (f.order != 101 && !c.loggedIn) {
            return;
        }
        switch (f.order) {
            case 101:
                login(c, f);
                return;
            case 109:
                for (Room r : rooms.values()) {
                    if (r.cate == f.p1) {
                        c.send(new Body().i(r.maxUsers).i(r.users.size()).i(r.mics.length).i(r.micTime)
                                .b(r.password.isEmpty() ? 0 : 1).s(r.name).b(r.video ? 1 : 0).i(r.videoProperty)
                                .i(0).i(0).frame(110, r.id, r.cate));
                    }
                }
                c.send(ChatCodec.frame(109, f.p1, 0));
                return;
            case 102:
                enter(c, f);
                return;
            case 107:
                c.nick = f.s();
                if (c.room != null) {
                    c.room.toAll(new Body().s(c.nick).frame(107, c.seq, 0), null);
                }
                return;
            case 126:
                if (f.p1 == 0x0b) {
                    c.acceptVoice = f.p2 != 0;
                } else if (f.p1 == 0x0c) {
                    c.acceptText = f.p2 != 0;
                } else if (f.p1 == 0x0d) {
                    c.acceptPm = f.p2 != 0;
                }
                return;
            case 128:
                return;
            case 135:
                c.send(ChatCodec.frame(135, 0, 0));
                return;
            case 148:
                c.location = f.s();
                if (c.room != null && f.p1 == c.seq) {
                    c.room.toAll(new Body().s(c.location).frame(148, c.seq, 0), c);
                }
                return;
            default:
                break;
        }
        Room r = c.room;
        if (r == null) {
            return;
        }
        switch (f.order) {
            case 103:
                leave(c, ChatCodec.frame(103, c.seq, 0), true);
                break;
            case 104:
            case 146:
                if (c.no[12] || (r.flag("NPUT") && !r.isOp(c)) || (f.p2 != 0 && r.user(f.p2) == null)) {
                    return;
                }
                byte[] pub = new Body().raw(f.body).frame(f.order, c.seq, f.p2);
                for (Client o : r.users) {
                    if ((o != c || echoText) && o.acceptText && !o.no[13]) {
                        o.send(pub);
                    }
                }
                break;
            case 105:
            case 147:
                Client to = r.user(f.p2);
                if (to == null || to == c || c.no[12] || (r.flag("NPT") && !r.isOp(c))) {
                    return;
                }
                byte[] pri = new Body().raw(f.body).frame(f.order, c.seq, to.seq);
                if (to.acceptPm && !to.no[13]) {
                    to.send(pri);
                }
                if (echoText) {
                    c.send(pri);
                }
                if (r.textInterceptor != null && r.textInterceptor != c && r.textInterceptor != to) {
                    r.textInterceptor.send(pri);
                }
                break;
            case 108:
                c.userDefined1 = f.p2;
                r.toAll(ChatCodec.frame(108, c.seq, c.userDefined1), null);
                break;
            case 112:
                op(c, r, f);
                break;
            case 113:
                if (r.slotOf(c) < 0 && c.vpm == null && !c.no[10] && !c.restricted && !(r.micLocked && !r.isOp(c))) {
                    int slot = r.freeSlot();
                    if (slot >= 0) {
                        grantMic(r, c, slot);
                    } else if (!r.micQueue.contains(c)) {
                        r.micQueue.add(c);
                    }
                }
                break;
            case 114:
                releaseMic(r, c);
                break;
            case 115:
                voice(c, r, f.rest());
                break;
            case 116:
                Client invitee = r.user(f.p2);
                if (invitee == null || invitee == c || (r.flag("NVPM") && !r.isOp(c))) {
                    return;
                }
                c.vpmInvited = invitee;
                if (invitee.acceptPm && !invitee.no[13]) {
                    invitee.send(new Body().raw(f.body).frame(116, c.seq, invitee.seq));
                }
                break;
            case 117:
                Client inviter = r.user(f.p2);
                if (inviter == null || inviter.vpmInvited != c || inviter.vpm != null || c.vpm != null
                        || r.slotOf(c) >= 0 || r.slotOf(inviter) >= 0) {
                    return;
                }
                inviter.vpmInvited = null;
                r.micQueue.remove(c);
                r.micQueue.remove(inviter);
                c.vpm = inviter;
                inviter.vpm = c;
                r.toAll(ChatCodec.frame(117, c.seq, inviter.seq), null);
                break;
            case 118:
                endVpm(r, c);
                break;
            case 131:
                if (f.p2 == 3 && c.no[14]) {
                    return;
                }
                c.videoState = f.p2;
                r.toAll(ChatCodec.frame(131, c.seq, c.videoState), null);
                break;
            case 132:
            case 133:
                r.toAll(ChatCodec.frame(f.order, c.seq, 0), null);
                break;
            case 134:
                if (!c.no[14]) {
                    byte[] video = new Body().raw(f.rest()).frame(134, c.seq, f.p2);
                    for (Client w : c.watchers) {
                        if (!w.no[15]) {
                            w.send(video);
                        }
                    }
                }
                break;
            case 139:
                Client shooter = r.user(f.p1);
                if (shooter == null || shooter == c) {
                    return;
                }
                if (f.p2 != 0 && shooter.videoState == 3 && !c.no[15] && shooter.watchers.add(c)) {
                    shooter.send(ChatCodec.frame(140, c.seq, 1));
                } else if (f.p2 == 0 && shooter.watchers.remove(c)) {
                    shooter.send(ChatCodec.frame(140, c.seq, 0));
                }
                break;
            case 145:
                Client watcher = r.user(f.p2);
                if (watcher != null && c.watchers.contains(watcher)) {
                    watcher.send(new Body().i(f.i()).i(f.i()).frame(145, c.seq, 0));
                }
                break;
            default:
                break;
        }
    }

    private static void login(Client c, Frame f) {
        f.i();
        String password = f.s();
        String nick = f.s();
        String warrant = f.s();
        String extData2 = f.s();
        int uid = Math.max(f.p1, 0);
        Integer ugid = Warrants.ugidOf(warrant);
        if (ugid == null || (uid > 0 && ugid != uid)) {
            log("login refused, unknown warrant");
            c.send(ChatCodec.frame(150, 47, 0));
            return;
        }
        Accounts.Account a = uid > 0 ? Accounts.get(uid) : null;
        if (uid > 0 && (a == null || !a.password.equals(password))) {
            log("login refused, wrong uid or password for " + uid);
            c.send(ChatCodec.frame(150, 10, 0));
            return;
        }
        c.loggedIn = true;
        c.uid = uid;
        c.ugid = ugid;
        c.userDefined1 = f.p2;
        c.userDefined2 = extData2;
        c.level = a != null ? a.level : 0;
        c.levelRange = a != null ? a.levelRange : 0;
        c.privilege = a != null ? a.privilege : "";
        c.nick = a != null ? a.nick : !nick.isEmpty() ? nick : Objects.toString(Warrants.nickOf(warrant), "");
        log("login " + c.nick + " (uid " + uid + ")");
        c.send(new Body().s("").b(c.level).i(c.levelRange).i(0).s("").b(0).i(RANDOM.nextInt())
                .frame(101, uid, 0));
    }

    private static void enter(Client c, Frame f) {
        Room r = rooms.get(Math.abs(f.p1));
        int device = f.i();
        String password = f.s();
        boolean moved = r != null && c.moveTo == r.id;
        if (r == null) {
            c.send(ChatCodec.frame(150, 12, 0));
            return;
        }
        if (!moved && !r.password.isEmpty() && !r.password.equals(password)) {
            c.send(ChatCodec.frame(150, password.isEmpty() ? 15 : 16, 0));
            return;
        }
        if (!moved && r.users.size() >= r.maxUsers) {
            c.send(ChatCodec.frame(150, 5, 0));
            return;
        }
        if (c.room != null) {
            leave(c, ChatCodec.frame(103, c.seq, 0), false);
        }
        c.moveTo = 0;
        c.room = r;
        c.seq = r.newSeq();
        c.device = device;
        c.videoState = r.video ? 2 : 0;
        r.users.add(c);
        log(c.nick + " entered " + r.name + " as seq " + c.seq);
        c.send(new Body().i(r.cate).i(r.maxUsers).i(r.users.size()).s(r.name).i(r.mics.length).i(r.micTime)
                .b(r.password.isEmpty() ? 0 : 1).b(0).s(r.topic).b(r.video ? 1 : 0).i(r.videoProperty).i(0).i(0)
                .b(r.meeting ? 1 : 0).b(r.meetingHost).frame(127, r.id, c.seq));
        c.send(r.userFrame(c, 106));
        for (Client o : r.users) {
            if (o != c) {
                c.send(r.userFrame(o, 106));
                o.send(r.userFrame(c, 111));
            }
        }
    }

    /** Takes c out of its room: its mic, VPM and video watching end, then notice goes to the others (and to c). */
    private static void leave(Client c, byte[] notice, boolean toSelf) {
        Room r = c.room;
        releaseMic(r, c);
        endVpm(r, c);
        for (Client o : r.users) {
            if (o.watchers.remove(c)) {
                o.send(ChatCodec.frame(140, c.seq, 0));
            }
            if (o.vpmInvited == c) {
                o.vpmInvited = null;
            }
            if (o.tapped == c) {
                o.tapped = null;
            }
        }
        c.watchers.clear();
        c.vpmInvited = null;
        c.tapped = null;
        if (r.textInterceptor == c) {
            r.textInterceptor = null;
        }
        r.users.remove(c);
        r.toAll(notice, null);
        if (toSelf) {
            c.send(notice);
        }
        log(c.nick + " left " + r.name);
        c.room = null;
        c.seq = 0;
    }

    private static void grantMic(Room r, Client c, int slot) {
        Client previous = r.mics[slot];
        r.mics[slot] = c;
        r.micQueue.remove(c);
        r.toAll(new Body().i(0).i(0).frame(113, c.seq, previous == null ? 0 : previous.seq), null);
    }

    /** Ends c's mic (114 to all) and hands the slot to the next in the mic queue; a queued c just leaves the queue. */
    private static void releaseMic(Room r, Client c) {
        r.micQueue.remove(c);
        int slot = r.slotOf(c);
        if (slot < 0) {
            return;
        }
        r.mics[slot] = null;
        r.toAll(ChatCodec.frame(114, c.seq, 0), null);
        Client next = r.micQueue.poll();
        if (next != null) {
            grantMic(r, next, slot);
        }
    }

    /** One 118 with P1 the user who ends it: each client resets that user and the user's partner. */
    private static void endVpm(Room r, Client c) {
        Client partner = c.vpm;
        if (partner == null) {
            return;
        }
        c.vpm = null;
        partner.vpm = null;
        r.toAll(ChatCodec.frame(118, c.seq, 0), null);
    }

    /** Mic voice goes to the room on the holder's channel (slot), VPM voice to the partner on channel 4. */
    private static void voice(Client c, Room r, byte[] data) {
        int slot = r.slotOf(c);
        if (slot >= 0) {
            byte[] out = new Body().raw(data).frame(115, c.seq, slot);
            for (Client o : r.users) {
                if (o != c && o.acceptVoice && !o.no[11]) {
                    o.send(out);
                }
            }
        } else if (c.vpm != null) {
            byte[] out = new Body().raw(data).frame(115, c.seq, 4);
            c.vpm.send(out);
            for (Client o : r.users) {
                if (o.tapped == c || o.tapped == c.vpm) {
                    o.send(out);
                }
            }
        }
    }

    /** Operator commands (112/sub-code): checked as ChatRoomManager.hasPrivilege does, then applied and announced. */
    private static void op(Client c, Room r, Frame f) {
        int code = f.p1;
        int bit = code > 0 && code < OP_BIT.length ? OP_BIT[code] : -1;
        int p3 = f.i();
        Client t = r.user(p3);
        if (bit < 0 || (TARGETED.contains(code) && t == null && !(code == 16 && p3 == -1))) {
            return;
        }
        String topic = code == 7 ? f.s() : null;
        if (code == 7) {
            boolean textChanged = !Room.text(topic).equals(Room.text(r.topic));
            boolean flagsChanged = !Room.flags(topic).equals(Room.flags(r.topic));
            if (((textChanged || !flagsChanged) && !r.hasPrivilege(c, 12)) || (flagsChanged && !r.hasPrivilege(c, 14))) {
                return;
            }
        } else if (!r.hasPrivilege(c, bit)) {
            return;
        }
        if (t != null && t != c && code != 2 && t.level >= c.level) {
            return;
        }
        log(c.nick + " op " + code + " on " + p3);
        switch (code) {
            case 1:
                leave(t, new Body().i(t.seq).s(f.s()).frame(112, 1, c.seq), true);
                break;
            case 2:
                r.toAll(new Body().i(t.seq).frame(112, 2, c.seq), null);
                if (r.slotOf(t) < 0 && t.vpm == null) {
                    grantMic(r, t, Math.max(r.freeSlot(), 0));
                }
                break;
            case 3:
                t.nick = f.s();
                r.toAll(new Body().i(t.seq).s(t.nick).frame(112, 3, c.seq), null);
                break;
            case 4:
                t.level = f.i();
                r.toAll(new Body().i(t.seq).b(t.level).s("").frame(112, 4, c.seq), null);
                break;
            case 5:
                t.userDefined1 = (t.userDefined1 & 0xFFFF0000) | (f.i() & 0xFFFF);
                r.toAll(new Body().i(t.seq).i(t.userDefined1).frame(112, 5, c.seq), null);
                break;
            case 7:
                r.topic = topic;
                r.toAll(new Body().i(c.seq).s(topic).frame(112, 7, c.seq), null);
                break;
            case 8:
                r.password = f.s();
                r.toAll(new Body().i(c.seq).s(r.password).frame(112, 8, c.seq), null);
                break;
            case 9:
                byte lock = f.b();
                r.micLocked = lock != 0;
                r.toAll(new Body().i(c.seq).b(lock).frame(112, 9, c.seq), null);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                t.no[code] = true;
                if (code == 10) {
                    releaseMic(r, t);
                }
                r.toAll(new Body().i(t.seq).frame(112, code, c.seq), null);
                break;
            case 16:
                for (Client o : r.users) {
                    if (o == t || p3 == -1) {
                        Arrays.fill(o.no, false);
                    }
                }
                r.toAll(new Body().i(p3).frame(112, 16, c.seq), null);
                break;
            case 17:
            case 18:
            case 19:
                byte[] cast = new Body().i(p3).i(f.i()).s(f.s()).s(f.s()).frame(112, code, 0);
                for (Room o : rooms.values()) {
                    if (o == r || code == 19 || (code == 18 && o.cate == r.cate)) {
                        o.toAll(cast, null);
                    }
                }
                break;
            case 20:
                byte meeting = f.b();
                r.meeting = meeting != 0;
                r.meetingHost = r.meeting ? c.seq : 0;
                r.toAll(new Body().i(c.seq).b(meeting).frame(112, 20, c.seq), null);
                break;
            case 21:
                r.toAll(new Body().i(t.seq).frame(112, 21, c.seq), null);
                releaseMic(r, t);
                break;
            case 6:
            case 22:
            case 23:
                r.toAll(new Body().i(t.seq).frame(112, code, c.seq), null);
                break;
            case 24:
                r.name = f.s();
                r.toAll(new Body().i(p3).s(r.name).frame(112, 24, c.seq), null);
                break;
            case 25:
                c.send(new Body().i(t.seq).s(t.socket.getInetAddress().getHostAddress())
                        .s(String.valueOf(t.ugid)).frame(112, 25, c.seq));
                break;
            case 26:
                // Not echoed: the client takes 112/26 as not supported.
                r.textInterceptor = f.b() != 0 ? c : null;
                break;
            case 30:
                byte restrict = f.b();
                t.restricted = restrict != 0;
                if (t.restricted) {
                    releaseMic(r, t);
                }
                r.toAll(new Body().i(t.seq).b(restrict).frame(112, 30, c.seq), null);
                break;
            case 31:
                t.userDefined2 = f.s();
                r.toAll(new Body().i(t.seq).s(t.userDefined2).frame(112, 31, c.seq), null);
                break;
            case 32:
                byte tap = f.b();
                c.tapped = tap != 0 ? t : null;
                c.send(new Body().i(t.seq).b(tap).frame(112, 32, c.seq));
                break;
            case 33:
                Room to = rooms.get(f.i());
                if (to != null && to != r) {
                    t.moveTo = to.id;
                    r.toAll(new Body().i(t.seq).i(to.id).frame(112, 33, c.seq), null);
                }
                break;
            case 34:
                byte on = f.b();
                r.cateCast = on != 0;
                r.toAll(new Body().i(0).b(on).frame(112, 34, c.seq), null);
                break;
            default:
                break;
        }
    }

    // ---- state ----------------------------------------------------------------------------------

    /** One room: its data-file fields, the changes operators made, its users, mics and mic queue. */
    private static final class Room {
        final int id;
        final int cate;
        final int maxUsers;
        final int micTime;
        final boolean video;
        final int videoProperty;
        String name;
        String topic;
        String password;
        boolean meeting;
        int meetingHost;
        boolean micLocked;
        boolean cateCast;
        Client textInterceptor;
        final List<Client> users = new ArrayList<>();
        final Client[] mics;
        final Deque<Client> micQueue = new ArrayDeque<>();
        private int lastSeq;

        Room(int id, Properties p) {
            String k = "room." + id + ".";
            this.id = id;
            cate = Integer.parseInt(p.getProperty(k + "cate"));
            name = p.getProperty(k + "name");
            topic = p.getProperty(k + "topic", "");
            password = p.getProperty(k + "password", "");
            maxUsers = Integer.parseInt(p.getProperty(k + "maxUsers", "50"));
            mics = new Client[Math.max(1, Math.min(4, Integer.parseInt(p.getProperty(k + "mics", "1"))))];
            micTime = Integer.parseInt(p.getProperty(k + "micTime", "0"));
            video = "1".equals(p.getProperty(k + "video", "0"));
            videoProperty = Integer.parseInt(p.getProperty(k + "videoProperty", "0"));
        }

        /** A free seq, 1..120 (127 P17 carries a seq in one byte), not the one just given up. */
        int newSeq() {
            do {
                lastSeq = lastSeq % 120 + 1;
            } while (user(lastSeq) != null);
            return lastSeq;
        }

        Client user(int seq) {
            for (Client u : users) {
                if (u.seq == seq) {
                    return u;
                }
            }
            return null;
        }

        int slotOf(Client c) {
            for (int i = 0; i < mics.length; i++) {
                if (mics[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        int freeSlot() {
            return slotOf(null);
        }

        /** Operator scope as the client's ChatRoomManager.hasPrivilege sees it: levelRange is this room or -cate. */
        boolean isOp(Client c) {
            return c.levelRange == id || c.levelRange == -cate;
        }

        boolean hasPrivilege(Client c, int bit) {
            return isOp(c) && c.privilege.length() > bit && c.privilege.charAt(bit) == '1';
        }

        /** A room flag of the topic (|NPUT| no public text, |NPT| no private text, |NVPM| no VPM, ...). */
        boolean flag(String name) {
            return topic.contains("|" + name + "|");
        }

        /** The flags a topic sets, and its text, parsed as the client's ChatRoom.setRoomTopic does. */
        static String flags(String topic) {
            StringBuilder set = new StringBuilder();
            for (String f : TOPIC_FLAGS) {
                if (topic.contains(f)) {
                    set.append(f);
                }
            }
            return set.toString();
        }

        static String text(String topic) {
            for (String f : TOPIC_FLAGS) {
                topic = topic.replace(f, "");
            }
            return topic.replaceFirst("##", "");
        }

        void toAll(byte[] frame, Client except) {
            for (Client u : users) {
                if (u != except) {
                    u.send(frame);
                }
            }
        }

        /** 106 (user list) or 111 (new user) for u. */
        byte[] userFrame(Client u, int order) {
            int chatState = slotOf(u) >= 0 ? 1 : u.vpm != null ? 2 : 0;
            return new Body().i(u.ugid).b(chatState).b(u.level).i(u.levelRange).i(0).s(u.nick).s(u.userDefined2)
                    .b(u.videoState).i(u.device).b(0).s("").b(u.restricted ? 1 : 0).s(u.location)
                    .frame(order, u.seq, u.userDefined1);
        }
    }

    /** One connection: who logged in on it, where it is and what operators and its setup (126) allow. */
    private static final class Client implements Runnable {
        final Socket socket;
        final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "chat-writer");
            t.setDaemon(true);
            return t;
        });
        boolean loggedIn;
        int uid;
        int ugid;
        int level;
        int levelRange;
        String privilege = "";
        String nick = "";
        String userDefined2 = "";
        String location = "";
        int userDefined1;
        int device = 3;
        int videoState;
        Room room;
        int seq;
        int moveTo;
        volatile long lastHeard = System.currentTimeMillis();
        Client vpm;
        Client vpmInvited;
        /** The user whose VPM voice this operator hears (112/32). */
        Client tapped;
        final Set<Client> watchers = new LinkedHashSet<>();
        /** Operator bans by 112 sub-code: 10 talk, 11 hear, 12 write, 13 read, 14 send video, 15 watch video. */
        final boolean[] no = new boolean[16];
        boolean restricted;
        boolean acceptVoice = true;
        boolean acceptText = true;
        boolean acceptPm = true;

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                Frame f;
                while ((f = ChatCodec.read(in)) != null) {
                    lastHeard = System.currentTimeMillis();
                    synchronized (LOCK) {
                        try {
                            handle(this, f);
                        } catch (RuntimeException e) {
                            log("failed on " + f + ": " + e);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException ignored) {
                // closed by either side
            }
            synchronized (LOCK) {
                if (room != null) {
                    leave(this, ChatCodec.frame(103, seq, 0), false);
                }
                clients.remove(this);
            }
            close();
        }

        void send(byte[] frame) {
            try {
                writer.execute(() -> {
                    try {
                        OutputStream out = socket.getOutputStream();
                        out.write(frame);
                        out.flush();
                    } catch (IOException e) {
                        close();
                    }
                });
            } catch (RejectedExecutionException e) {
                // closed
            }
        }

        void close() {
            writer.shutdown();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
