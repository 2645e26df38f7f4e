package com.torretor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torretor.bmcore.connection.BMSocket;
import com.torretor.bmcore.http.HttpsUtils;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmgeneral.LoginActivity;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.WebSiteListActivity;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.room.ChatRoomActivity;

import com.torretor.common.event.EventCenter;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import stubs.Host;
import stubs.StandIns;

/**
 * Drives the app from its launcher the way a user does, against the stand-ins in stubs/.
 */
public final class AppFlow {

    public static final long WAIT = 20000;

    private AppFlow() {
    }

    /** Starts the stand-ins and the app from its launcher intent. */
    public static Host start() {
        dropEarlierApp();
        StandIns.start();
        Host host = new Host(false);
        host.launch();
        return host;
    }

    /** The app of an earlier test in this JVM (its managers' listeners and its socket) still listens: it goes first. */
    private static void dropEarlierApp() {
        try {
            Field entries = EventCenter.class.getDeclaredField("sEntries");
            entries.setAccessible(true);
            ((List<?>) entries.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BMSocket.getInstance().closeSocket();
    }

    public static <T extends Activity> T await(Host host, Class<T> type) {
        assertTrue("reached " + type.getSimpleName(), host.runUntil(WAIT, () -> host.current(type) != null));
        return host.current(type);
    }

    public static void click(Host host, View view) {
        assertNotNull(view);
        assertTrue(view.performClick());
        host.step();
    }

    /** Taps the site at position on the site list, and waits for the login screen. */
    public static LoginActivity toLogin(Host host, int position) {
        WebSiteListActivity sites = await(host, WebSiteListActivity.class);
        ListView list = sites.findViewById(R.id.lv_web_site);
        assertTrue("sites listed", host.runUntil(WAIT, () -> list.getAdapter().getCount() > position));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return await(host, LoginActivity.class);
    }

    /** Fills the login screen (a member when password is not null) and confirms. */
    public static void login(Host host, LoginActivity login, String name, String password) {
        if (password != null) {
            click(host, login.findViewById(R.id.btn_to_registered));
            ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        }
        ((EditText) login.findViewById(R.id.edt_name)).setText(name);
        click(host, login.findViewById(R.id.btn_confirm));
    }

    /** A warrant from the credential stand-in, as the credential server gives it for a login. */
    public static String warrant(int ugid, String nick) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://www.sample.example/public/credential.asp").openConnection();
        connection.setSSLSocketFactory(HttpsUtils.getSslSocketFactory(context).sSLSocketFactory);
        connection.setHostnameVerifier(HttpsUtils.getHostnameVerifier());
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("Ugid=" + ugid + "&Nick=" + nick + "&Version=6.46").getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String[] reply = in.readLine().split(",");
            assertTrue("warrant issued", reply[0].equals("0"));
            return reply[2];
        }
    }

    /** Saves a warrant where ConfigManager reads the saved one (login_pref/user_warrant). */
    public static void saveWarrant(String warrant) {
        RuntimeEnvironment.getApplication().getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .edit().putString("user_warrant", warrant).commit();
    }

    /**
     * From the launcher to the room list of the first site, behind the licence check: the warrant that
     * the credential stand-in issued for this user is saved first. A member has a uid and a password.
     */
    public static ChatRoomActivity toRoomList(Host host, int uid, String name, String password) throws Exception {
        saveWarrant(warrant(uid, name));
        LoginActivity login = toLogin(host, 0);
        login(host, login, password == null ? name : String.valueOf(uid), password);
        return await(host, ChatRoomActivity.class);
    }

    /** Taps the room named roomName on the room list, and waits for the chat screen. */
    public static ChattingActivity enterRoom(Host host, ChatRoomActivity rooms, String roomName) {
        ListView list = rooms.findViewById(R.id.lv_chat_room);
        assertTrue("room listed", host.runUntil(WAIT, () -> position(list, roomName) >= 0));
        int position = position(list, roomName);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return await(host, ChattingActivity.class);
    }

    /** The row of the room named roomName on the room list, or -1. */
    public static int position(ListView list, String roomName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatRoom && roomName.equals(((ChatRoom) item).getRoomName())) {
                return i;
            }
        }
        return -1;
    }
}
