package com.torretor.bmgeneral.chat;

import static com.torretor.ChatScreen.LONG;
import static com.torretor.ChatScreen.mySeq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torretor.AppFlow;
import com.torretor.ChatScreen;
import com.torretor.SecondClient;
import com.torretor.bmgeneral.EulaActivity;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.WebSiteListActivity;
import com.torretor.bmgeneral.splash.SplashActivity;
import com.torretor.common.util.ToolsConfig;
import com.torretor.common.util.log.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Host;
import stubs.StandIns;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * The Tools tab (J55-J63) and the Settings tab (J71-J76), from the app's start: the user enters Main
 * Hall, opens the tab and uses its rows; Member3 on the chat stand-in is the other user where a job
 * needs one.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsSettingsTest {

    private Host host;
    private final List<SecondClient> others = new ArrayList<>();

    @After
    public void logOut() throws Exception {
        ChatScreen.logOut(host, others);
        ToolsConfig.isAutoScroll = true;
        ChattingActivity.notificationSoundOn = true;
    }

    /** From the launcher into Main Hall as this user (a guest when password is null), once my user arrived. */
    private ChattingActivity enter(int uid, String nick, String password) throws Exception {
        host = AppFlow.start();
        return ChatScreen.enter(host, uid, nick, password);
    }

    /** Member3 in Main Hall, there before the app. */
    private SecondClient member3() throws Exception {
        StandIns.start();
        SecondClient m3 = new SecondClient(1003, "Member3", "pass1003", 101);
        others.add(m3);
        return m3;
    }

    private <T extends View> T tab(ChattingActivity chat, int tabId, int rowId) {
        AppFlow.click(host, chat.findViewById(tabId));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chat.findViewById(rowId) != null));
        return chat.findViewById(rowId);
    }

    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Host.texts(dialog.getWindow().getDecorView()) : "";
    }

    private static String chatTexts(ChattingActivity chat) {
        View list = chat.findViewById(R.id.chatting_content);
        return list == null ? "" : Host.texts(list);
    }

    // ---- Tools (J55-J63) ------------------------------------------------------------------------

    /** J55: a guest picks icon 3; Member3 sees it, and the next login (Reconnect) sends it again. */
    @Test
    public void guestChangesIconKeptForTheNextLogin() throws Exception {
        SecondClient m3 = member3();
        ChattingActivity chat = enter(0, "Guesty", null);
        int seq = m3.await(111, f -> true).p1;
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.ll_change_icon));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chat.findViewById(R.id.gv_icons) != null));
        GridView grid = chat.findViewById(R.id.gv_icons);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertEquals(3, m3.await(108, f -> f.p1 == seq).p2 & 0xFFFF);

        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.ll_reconnect));
        assertEquals(3, m3.await(111, f -> true).p2 & 0xFFFF);
    }

    /** J56: the hidden level-64 user shows himself; Member3 gets the show-self bit. */
    @Test
    public void hiddenUserShowsHimself() throws Exception {
        SecondClient m3 = member3();
        ChattingActivity chat = enter(1004, "Hidden", "pass1004");
        int seq = m3.await(111, f -> true).p1;
        View show = tab(chat, R.id.tab_tools, R.id.sb_show_yourself);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tools_row_showyourself).getVisibility());
        AppFlow.click(host, show);
        assertEquals(1, m3.await(108, f -> f.p1 == seq).p2 >>> 18 & 1);
    }

    /** J57: auto-scroll off, and the chat list no longer follows new messages; Tools shows it off. */
    @Test
    public void autoScrollOff() throws Exception {
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.sb_auto_scroll));
        ListView list = tab(chat, R.id.tab_chat, R.id.chatting_content);
        assertEquals(ListView.TRANSCRIPT_MODE_DISABLED, list.getTranscriptMode());
        // Back on Tools the switch is drawn off, so one tap turns auto-scroll on again.
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.sb_auto_scroll));
        assertTrue(ToolsConfig.isAutoScroll);
    }

    /** J58 (and J39): the auto message set on Tools answers a public message addressed to me; Tools shows it on. */
    @Test
    public void autoMessageAnswersForMe() throws Exception {
        SecondClient m3 = member3();
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        int seq = m3.await(111, f -> true).p1;
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.sb_auto_message));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back closes it with the switch off again, so the next tap asks once more.
        dialog.cancel();
        host.step();
        AppFlow.click(host, chat.findViewById(R.id.sb_auto_message));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_auto_msg)).setText("Back in five");
        AppFlow.click(host, dialog.findViewById(R.id.auto_msg_ok));
        assertEquals(1, m3.await(108, f -> f.p1 == seq).p2 >>> 16 & 1);

        tab(chat, R.id.tab_chat, R.id.chatting_content);
        m3.send(new Body().s("are you there?").frame(104, m3.seq, seq));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chatTexts(chat).contains("Back in five")));
        Frame reply = m3.await(104, f -> f.p1 == seq);
        assertEquals(m3.seq, reply.p2);
        assertTrue(reply.s().contains("Back in five"));
        // Back on Tools the switch is drawn on, so one tap turns the auto message off.
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.sb_auto_message));
        assertEquals(0, m3.await(108, f -> f.p1 == seq).p2 >>> 16 & 1);
    }

    /** J59: with Accept Text and Accept PM off the server holds Member3's text back; on again, it comes. */
    @Test
    public void acceptTextAndPmSwitches() throws Exception {
        SecondClient m3 = member3();
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        int seq = m3.await(111, f -> true).p1;
        View text = tab(chat, R.id.tab_tools, R.id.sb_accept_text);
        View pm = chat.findViewById(R.id.sb_accept_pm);
        AppFlow.click(host, text);
        AppFlow.click(host, pm);
        host.runFor(1000);
        m3.send(new Body().s("first public").frame(104, m3.seq, 0));
        m3.send(new Body().s("first private").frame(105, m3.seq, seq));
        host.runFor(1000);
        AppFlow.click(host, text);
        AppFlow.click(host, pm);
        host.runFor(1000);
        m3.send(new Body().s("second public").frame(104, m3.seq, 0));
        m3.send(new Body().s("second private").frame(105, m3.seq, seq));

        tab(chat, R.id.tab_chat, R.id.chatting_content);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chatTexts(chat).contains("second public")));
        assertFalse(chatTexts(chat).contains("first public"));
        assertEquals("1", ((TextView) chat.findViewById(R.id.tv_msg_count_pri)).getText().toString());
    }

    /** J60: Speed shows the round-trip time of a 135 in the Test Net dialog. */
    @Test
    public void testNetShowsTheRoundTrip() throws Exception {
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.ll_testspeed));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> dialogTexts().startsWith("Test Net")));
        assertTrue(dialogTexts(), dialogTexts().matches("Test Net \\| Network delay: \\d+ ms.*"));
    }

    /** J61: Reconnect logs in on the new connection and enters the room again. */
    @Test
    public void reconnectLogsInAndReturnsToTheRoom() throws Exception {
        SecondClient m3 = member3();
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        int seq = m3.await(111, f -> true).p1;
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.ll_reconnect));
        m3.await(103, f -> f.p1 == seq);
        int again = m3.await(111, f -> true).p1;
        assertTrue(host.runUntil(AppFlow.WAIT, () -> mySeq() == again));

        tab(chat, R.id.tab_chat, R.id.chatting_content);
        m3.send(new Body().s("welcome back").frame(104, m3.seq, 0));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chatTexts(chat).contains("welcome back")));
        assertTrue(host.current() instanceof ChattingActivity);
    }

    /**
     * J62: Logout, confirmed, returns to the splash screen with the saved login cleared; after the
     * next login each message shows once.
     */
    @Test
    public void logoutReturnsToTheSplashWithTheSavedLoginCleared() throws Exception {
        SecondClient m3 = member3();
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        int seq = m3.await(111, f -> true).p1;
        AppFlow.click(host, tab(chat, R.id.tab_tools, R.id.ll_logout));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(confirm.getWindow().getDecorView()).startsWith("Are you sure to logout?"));
        AppFlow.click(host, confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        AppFlow.await(host, SplashActivity.class);
        m3.await(103, f -> f.p1 == seq);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .getAll().isEmpty());

        assertTrue(host.runUntil(LONG, () -> host.current(WebSiteListActivity.class) != null));
        AppFlow.enterRoom(host, AppFlow.toRoomList(host, 1002, "Member2", "pass1002"), "Main Hall");
        m3.send(new Body().s("first").frame(104, m3.seq, 0));
        m3.send(new Body().s("second").frame(104, m3.seq, 0));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chatTexts(host.current(ChattingActivity.class)).contains("second")));
        host.step();
        assertEquals(1, chatTexts(host.current(ChattingActivity.class)).split("second", -1).length - 1);
    }

    /** J63: Administration shows for the operator (sPrivilege has a '1') and opens its dialog. */
    @Test
    public void administrationOpensForAnOperator() throws Exception {
        ChattingActivity chat = enter(1001, "Operator", "op1001");
        View admin = tab(chat, R.id.tab_tools, R.id.ll_administration);
        assertEquals(View.VISIBLE, admin.getVisibility());
        AppFlow.click(host, admin);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- Settings (J71-J76) ---------------------------------------------------------------------

    /** J71: with Message Notification off a private message plays no sound; on, it does. */
    @Test
    public void notificationSoundSwitch() throws Exception {
        AtomicInteger players = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
        SecondClient m3 = member3();
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        int seq = m3.await(111, f -> true).p1;
        View sound = tab(chat, R.id.tab_settings, R.id.sb_msg_notification);
        AppFlow.click(host, sound);
        m3.send(new Body().s("quiet").frame(105, m3.seq, seq));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> "1".equals(
                ((TextView) chat.findViewById(R.id.tv_msg_count_pri)).getText().toString())));
        assertEquals(0, players.get());
        AppFlow.click(host, sound);
        m3.send(new Body().s("loud").frame(105, m3.seq, seq));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> players.get() > 0));
    }

    /** J72: Clear Cache empties the favourite sites, and a second clear works too. */
    @Test
    public void clearCacheTwice() throws Exception {
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getSharedPreferences("favourited_sites", Context.MODE_PRIVATE).getAll().isEmpty());
        View clear = tab(chat, R.id.tab_settings, R.id.ll_clear_cache);
        for (int i = 0; i < 2; i++) {
            AppFlow.click(host, clear);
            AppFlow.click(host, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(app.getSharedPreferences("favourited_sites", Context.MODE_PRIVATE).getAll().isEmpty());
        }
        assertTrue(host.current() instanceof ChattingActivity);
    }

    /** J73: Contact us writes a mail to sContactUs with the rotated logs (*.bak.txt) attached. */
    @Test
    public void contactUsMailsTheLogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        File logs = new File(LogUtils.getLogPath());
        String line = "a long session ".repeat(40);
        for (int i = 0; i < 2000; i++) {
            LogUtils.i("ToolsSettingsTest", line);
        }
        assertTrue(host.runUntil(AppFlow.WAIT, () -> logs.list((d, n) -> n.endsWith(".bak.txt")).length > 0));

        AppFlow.click(host, tab(chat, R.id.tab_settings, R.id.ll_contact_us));
        Intent picker = host.outsideIntents().get(host.outsideIntents().size() - 1);
        Intent mail = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@sample.example,report@mail.example",
                String.join(",", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(attached.isEmpty());
        for (Uri log : attached) {
            assertTrue(log.getPath().endsWith(".bak.txt"));
        }
    }

    /** J74: Rate me opens the app's page in the market. */
    @Test
    public void rateMeOpensTheMarket() throws Exception {
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        AppFlow.click(host, tab(chat, R.id.tab_settings, R.id.ll_rate_me));
        Intent market = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + chat.getPackageName(), market.getDataString());
        // A device with no app store to open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppFlow.click(host, chat.findViewById(R.id.ll_rate_me));
        assertEquals("No app store found.", ShadowToast.getTextOfLatestToast());
    }

    /** J75: the EULA screen loads EULA_en.html from the manifest's EULA_URL. */
    @Test
    public void eulaLoadsFromTheManifestUrl() throws Exception {
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        AppFlow.click(host, tab(chat, R.id.tab_settings, R.id.ll_eula));
        EulaActivity eula = AppFlow.await(host, EulaActivity.class);
        assertEquals("http://www.sample.example/app/EULA_en.html",
                shadowOf((WebView) eula.findViewById(R.id.wv_eula)).getLastLoadedUrl());
    }

    /** J76: the file inspector's "Sent" opens the voice-file folder (typed video/*, as the code has it). */
    @Test
    public void fileInspectorOpensTheSentFolder() throws Exception {
        ChattingActivity chat = enter(1002, "Member2", "pass1002");
        AppFlow.click(host, tab(chat, R.id.tab_settings, R.id.ll_inspect_file));
        assertEquals("Sent files | Received files | Cancel", dialogTexts());
        AppFlow.click(host, ShadowDialog.getLatestDialog().findViewById(R.id.tv_sent));
        Intent view = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertTrue(view.getData().getPath().endsWith("TorreTor/voice"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
