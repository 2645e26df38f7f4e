package com.torretor.bmgeneral;

import static com.torretor.ChatScreen.LONG;
import static com.torretor.ChatScreen.mySeq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.torretor.AppFlow;
import com.torretor.ChatScreen;
import com.torretor.SecondClient;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.room.ChatRoomActivity;
import com.torretor.bmgeneral.splash.SplashActivity;
import com.torretor.common.util.log.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.Host;
import stubs.StandIns;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;
import stubs.chat.ChatStandIn;

/**
 * Background jobs from the app's start (J77-J80, J83): forced logout or move, location, translation,
 * bad words and the local logs; the operator and the other users are second clients on the chat
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Host host;
    private final List<SecondClient> others = new ArrayList<>();

    @After
    public void logOut() throws Exception {
        ChatScreen.logOut(host, others);
    }

    /** Another user in a room, on the chat stand-in. */
    private SecondClient other(int uid, String nick, String password, int roomId) throws Exception {
        StandIns.start();
        SecondClient client = new SecondClient(uid, nick, password, roomId);
        others.add(client);
        return client;
    }

    private SecondClient operator() throws Exception {
        return other(1001, "Operator", "op1001", 101);
    }

    /** From the launcher into Main Hall as this user, once my user arrived. */
    private ChattingActivity enter(int uid, String nick, String password) throws Exception {
        host = AppFlow.start();
        return ChatScreen.enter(host, uid, nick, password);
    }

    private boolean shows(ChattingActivity chat, String text) {
        return host.runUntil(AppFlow.WAIT, () -> Host.texts(chat.findViewById(R.id.chatting_content)).contains(text));
    }

    private void endsAtTheSplash(String toast) {
        AppFlow.await(host, SplashActivity.class);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // ---- J77 ------------------------------------------------------------------------------------

    /** J77: kicked by an operator, the user is logged out with the reason and back at the splash. */
    @Test
    public void kickedEndsAtTheSplash() throws Exception {
        SecondClient op = operator();
        enter(1002, "Member2", "pass1002");
        int seq = op.await(111, f -> true).p1;
        op.send(new Body().i(seq).s("bye").frame(112, 1, op.seq));
        endsAtTheSplash("You are kicked out by Admin.");
    }

    /** J77: moved by an operator, the user ends in the new room. */
    @Test
    public void movedEndsInTheNewRoom() throws Exception {
        SecondClient op = operator();
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        int seq = op.await(111, f -> true).p1;
        op.send(new Body().i(seq).i(201).frame(112, 33, op.seq));
        TextView room = chat.findViewById(R.id.room_name);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> "Jazz".equals(room.getText().toString())));
        assertEquals(201, ManagerProxy.getManager(IChatRoomManager.class).getCurrentRoomId());
        assertTrue(host.current() instanceof ChattingActivity);
    }

    /** J77: a move to a room missing from the room list (Back Room, cate 3) still moves; others see the notice. */
    @Test
    public void moveToAnUnlistedRoom() throws Exception {
        SecondClient op = operator();
        SecondClient m3 = other(1003, "Member3", "pass1003", 101);
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        int seq = op.await(111, f -> f.p1 != m3.seq).p1;
        op.send(new Body().i(m3.seq).i(301).frame(112, 33, op.seq));
        assertTrue(shows(chat, "Member3 has been moved to 301 by Operator"));

        op.send(new Body().i(seq).i(301).frame(112, 33, op.seq));
        TextView room = chat.findViewById(R.id.room_name);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> "Back Room".equals(room.getText().toString())));
        assertTrue(host.current() instanceof ChattingActivity);
    }

    /** J77: a user who stays silent in a room is idled out by the server (150/46) and logged out. */
    @Test
    public void idledOutEndsAtTheSplash() throws Exception {
        enter(1002, "Member2", "pass1002");
        ChatStandIn.setIdleSeconds(2);
        try {
            endsAtTheSplash("Disconnected from the server.");
        } finally {
            ChatStandIn.stop();
        }
    }

    /** J77: when the chat server goes away the read loop ends and the user is logged out (10003). */
    @Test
    public void disconnectedEndsAtTheSplash() throws Exception {
        enter(1002, "Member2", "pass1002");
        ChatStandIn.stop();
        endsAtTheSplash("Logout because error: 10003");
    }

    // ---- J78-J80 --------------------------------------------------------------------------------

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** J78: the GPS fix goes out as 148, and the operator sees where an entering user comes from. */
    @Test
    public void locationGoesOutAndTheOperatorSeesWhereUsersComeFrom() throws Exception {
        LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.86, 2.35));
        SecondClient m3 = other(1003, "Member3", "pass1003", 201);
        m3.send(new Body().s("Spain,Madrid,Madrid,40.42,-3.70").frame(148, m3.seq, 0));
        ChattingActivity chat = enter(1001, "Operator", "op1001");
        m3.send(new Body().i(0).s("").frame(102, 101, 0));
        assertTrue(shows(chat, "Member3 entered from Spain,Madrid,Madrid,1053."));
        assertTrue(shows(chat, "km away from you."));

        Locale.setDefault(Locale.GERMANY);
        shadowOf(gps).simulateLocation(fix(48.90, 2.40));
        host.runFor(1000);
        Frame update = m3.await(148, f -> f.p1 == mySeq());
        assertTrue(update.s().endsWith(",48.90,2.40"));
    }

    /** J79: Arabic chosen on the login screen translates the notices and menus after login. */
    @Test
    public void languageChosenAtLoginTranslatesAfterLogin() throws Exception {
        host = AppFlow.start();
        AppFlow.saveWarrant(AppFlow.warrant(1002, "Member2"));
        assertTrue(host.runUntil(LONG, () -> host.current(WebSiteListActivity.class) != null));
        LoginActivity login = AppFlow.toLogin(host, 0);
        AppFlow.click(host, login.findViewById(R.id.tv_choose_language));
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.list_items);
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 1);
        AppFlow.login(host, login, "1002", "pass1002");
        ChattingActivity chat = ChatScreen.inMainHall(host, AppFlow.await(host, ChatRoomActivity.class));
        other(1003, "Member3", "pass1003", 101);
        assertTrue(shows(chat, "Member3 دخل."));

        AppFlow.click(host, chat.findViewById(R.id.tab_settings));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chat.findViewById(R.id.ll_clear_cache) != null));
        AppFlow.click(host, chat.findViewById(R.id.ll_clear_cache));
        assertEquals("إلغاء", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    /** J80: the site's bad words are replaced in the text shown. */
    @Test
    public void badWordsAreReplaced() throws Exception {
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        SecondClient m3 = other(1003, "Member3", "pass1003", 101);
        m3.send(new Body().s("you idiot").frame(104, m3.seq, 0));
        assertTrue(shows(chat, "you *****"));
    }

    // ---- J83 ------------------------------------------------------------------------------------

    /** J83: the session's logs go to a local file, which rotates into *.bak.txt when full. */
    @Test
    public void logsGoToLocalFilesAndRotate() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        enter(1002, "Member2", "pass1002");
        File dir = new File(LogUtils.getLogPath());
        File current = new File(dir, LogUtils.getOptions().logFileName);
        LogUtils.flush();
        assertTrue(host.runUntil(AppFlow.WAIT, () -> current.exists()
                && read(current).contains("Start login.")));

        String line = "a long session ".repeat(40);
        for (int i = 0; i < 2000; i++) {
            LogUtils.i("BackgroundJobsTest", line);
        }
        assertTrue(host.runUntil(AppFlow.WAIT, () -> Arrays.stream(dir.listFiles((d, n) -> n.endsWith(".bak.txt")))
                .anyMatch(backup -> read(backup).contains("Start login."))));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
