/*
 * Drives the app from launch into Main Hall as a guest or member and checks the public chat
 * through what the chat list's adapter draws, the More popup, toasts and dialogs. A separately
 * connected SecondClient plays the other user: it sends frames built from a Body and a frame
 * number with two parameters, and awaits the frames the app sends. Each test starts its own Host
 * and advances the main looper only through it. Most waits poll a condition with host.runUntil and
 * AppFlow.WAIT, so a check fails only after that bound rather than at the first step. The private
 * helpers find More items by label, grids by walking the view tree, and join list rows into one
 * searchable string.
 */
package com.torretor.bmgeneral.chat;

import static com.torretor.ChatScreen.mySeq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torretor.AppFlow;
import com.torretor.SecondClient;
import com.torretor.bmcore.connection.BMSocket;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.view.WheelView;
import com.torretor.common.widget.span.GifDrawableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.Host;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * The public chat of a room (J21-J27, J36, J37, J39, J81), from the launcher into Main Hall, with a
 * second client on the chat stand-in as the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicChatTest {

    @Test
    public void othersTextsAndRoomNoticesAreShown() throws Exception {
        // AppFlow.start launches the app; every looper step and wait below goes through the
        // returned Host.
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Reader21");
        // This client logs in as a member with uid and password, unlike the guests elsewhere (uid
        // 0, null password). It is closed by hand at 475 because its leaving is what the test
        // checks.
        SecondClient other = new SecondClient(1002, "Member2", "pass1002", 101);
        // A second parameter of 0 addresses the text to everyone, which is why its row reads "to |
        // All".
        other.send(new Body().s("Hello all").frame(104, other.seq, 0));
        other.send(new Body().frame(113, other.seq, 0));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("Member2 is talking")));
        other.close();
        // Only closing the second client's connection produces the leave notice; nothing is sent
        // for it.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("Member2 left without saying anything.")));
        // The joined rows check order as well as content: the entered notice, then the text row
        // split into nick, "to", target and text, then the talking notice.
        assertTrue(rows(chat).contains("Member2 entered. | Member2 | to | All | Hello all | Member2 is talking"));
    }

    /** A message that arrives while I switch back to the Chat tab is listed once. */
    @Test
    public void messageArrivingAsTheChatTabReturnsIsListedOnce() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Reader21");
        try (SecondClient other = new SecondClient(0, "Sender21", null, 101)) {
            // Switching to the Tools tab takes the Chat tab off screen, so the 104 below arrives
            // with no chat list showing.
            AppFlow.click(host, chat.findViewById(R.id.tab_tools));
            other.send(new Body().s("just now").frame(104, other.seq, 0));
            // The app's socket thread takes it in while the main looper waits; the Chat tab then
            // resumes before the main looper runs again.
            Thread.sleep(1000);
            // The tab is clicked and its transaction executed here without stepping the host, so
            // the fragment is resumed before the looper delivers the queued message.
            assertTrue(chat.findViewById(R.id.tab_chat).performClick());
            chat.getSupportFragmentManager().executePendingTransactions();
            assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("just now")));
            // An extra 500 ms gives a second copy of the message time to show before the count.
            host.runFor(500);
            // split with limit -1 keeps trailing empty parts, so one "just now" gives length 2 and
            // two give 3; the joined rows are the failure message.
            assertEquals(rows(chat), 2, rows(chat).split("just now", -1).length);
        }
    }

    @Test
    public void publicTextIsSentAndTooQuickOneRefused() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Writer22");
        try (SecondClient other = new SecondClient(0, "Listener22", null, 101)) {
            send(chat, "Hi there");
            // The second send comes right after the first, so the app refuses it with a toast and
            // leaves "Again" in the input.
            send(chat, "Again");
            assertEquals("Please wait for a while.", ShadowToast.getTextOfLatestToast());
            assertEquals("Again", ((EditText) chat.findViewById(R.id.edit_chat)).getText().toString());
            // await returns the first 104 the other client gets, which must be the accepted text:
            // p1 is my seq and p2 is 0 for All.
            Frame text = other.await(104, f -> true);
            assertEquals(mySeq(), text.p1);
            assertEquals(0, text.p2);
            assertEquals("Hi there", text.s());
            assertTrue(rows(chat).contains("Writer22 | to | All | Hi there"));
        }
    }

    @Test
    public void textSettingsStyleWhatBothSidesSee() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Styler23");
        try (SecondClient other = new SecondClient(0, "Viewer23", null, 101)) {
            more(host, chat, "Font");
            TextSettingActivity setting = AppFlow.await(host, TextSettingActivity.class);
            // The two palette taps are split by the bg_color tap, and the wire string at 539 is
            // what this sequence of taps produces, so their order matters.
            color(setting, 5);
            AppFlow.click(host, setting.findViewById(R.id.bg_color));
            assertEquals(0xFF0066FF, ((TextView) setting.findViewById(R.id.txt_color)).getCurrentTextColor());
            assertEquals(0xFF0066FF, ((ColorDrawable) setting.findViewById(R.id.bg_color).getBackground()).getColor());
            color(setting, 12);
            for (int id : new int[] {R.id.check_bold, R.id.check_italic, R.id.check_underline}) {
                ((CheckBox) setting.findViewById(id)).setChecked(true);
            }
            WheelView wheel = setting.findViewById(R.id.wheel);
            // Scrolling by the height of one wheel child moves the font wheel one row. The
            // ACTION_UP and the 300 ms run let it settle on that row before Done is pressed.
            wheel.scrollTo(0, ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getLayoutParams().height);
            wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            host.runFor(300);
            AppFlow.click(host, setting.findViewById(R.id.setting_done));
            AppFlow.await(host, ChattingActivity.class);

            send(chat, "Styled");
            // Underline, italic and bold markers open before the text and close in reverse order
            // after it. Pipe-delimited fields then carry the text colour, font and background, and
            // 547-551 check that each becomes a span, background or typeface.
            String styled = "!#U#!!#I#!!#B#!Styled!#/B#!!#/I#!!#/U#!|C#0000FF||FArial Black||B#006600|";
            assertEquals(styled, other.await(104, f -> true).s());
            // Sending the exact string back checks that the receiving side parses the same format
            // the sending side wrote.
            other.send(new Body().s(styled).frame(104, other.seq, 0));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("Viewer23 | to | All | Styled")));
            ListView list = chat.findViewById(R.id.chatting_content);
            TextView content = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                    .findViewById(R.id.msg_content);
            Spanned text = (Spanned) content.getText();
            // The range 0 to 6 covers the six characters of "Styled".
            assertEquals(Typeface.BOLD_ITALIC, text.getSpans(0, 6, StyleSpan.class)[0].getStyle());
            assertEquals(1, text.getSpans(0, 6, UnderlineSpan.class).length);
            assertEquals(0xFF0000FF, text.getSpans(0, 6, ForegroundColorSpan.class)[0].getForegroundColor());
            assertEquals(0xFF006600, ((ColorDrawable) content.getBackground()).getColor());
            // Only a non-default typeface is checked, not which font the app loaded.
            assertTrue(content.getTypeface() != null && content.getTypeface() != Typeface.DEFAULT);

            // The Font screen opens again with the saved style.
            more(host, chat, "Font");
            setting = AppFlow.await(host, TextSettingActivity.class);
            assertTrue(((CheckBox) setting.findViewById(R.id.check_bold)).isChecked());
        }
    }

    @Test
    public void emoticonIsInsertedSentAndShown() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Smiley24");
        try (SecondClient other = new SecondClient(0, "Friend24", null, 101)) {
            AppFlow.click(host, chat.findViewById(R.id.img_keyboard_emoticon));
            // The panel is looked up as the latest popup window and must also be showing, since a
            // dismissed one can still be the latest.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> popup() != null && popup().isShowing()));
            View panel = popup().getContentView();
            // The grid's adapter is filled after the panel shows, so the test polls until it holds
            // four emoticons.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> grid(panel) != null && grid(panel).getAdapter().getCount() == 4));
            click(host, grid(panel).getAdapter().getView(0, null, grid(panel)));
            // The first grid cell inserts "{:)}" into the input; the send button at 571 then sends
            // it as a 104.
            assertEquals("{:)}", ((EditText) chat.findViewById(R.id.edit_chat)).getText().toString());
            AppFlow.click(host, panel.findViewById(R.id.btn_postemoticon));
            assertEquals("{:)}", other.await(104, f -> true).s());

            other.send(new Body().s("hi {:)}").frame(104, other.seq, 0));
            // On receipt the braces are dropped and the inner text carries a GIF span: "hi {:)}"
            // is drawn as "hi :)" with the span starting at index 3.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("hi :)")));
            ListView list = chat.findViewById(R.id.chatting_content);
            TextView content = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                    .findViewById(R.id.msg_content);
            Spanned text = (Spanned) content.getText();
            assertEquals(1, text.getSpans(0, text.length(), GifDrawableSpan.class).length);
            assertEquals(3, text.getSpanStart(text.getSpans(0, text.length(), GifDrawableSpan.class)[0]));
            // Trailing brace and bracket groups all stay.
            other.send(new Body().s("a{:)}{:)}[x][y]").frame(104, other.seq, 0));
            // For "a{:)}{:)}[x][y]" every brace and bracket pair loses its delimiters and keeps
            // its contents, giving "a:):)xy".
            assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("a:):)xy")));
        }
    }

    @Test
    public void clearEmptiesTheChatWindowAfterTheTabCameBack() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Clearer25");
        try (SecondClient other = new SecondClient(0, "Talker25", null, 101)) {
            other.send(new Body().s("Old news").frame(104, other.seq, 0));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("Old news")));
            // More opened and closed, then the Chat tab comes back as a new fragment.
            AppFlow.click(host, chat.findViewById(R.id.more_button));
            // The second press closes the popup the first opened; the two tab clicks then replace
            // the chat fragment.
            AppFlow.click(host, chat.findViewById(R.id.more_button));
            AppFlow.click(host, chat.findViewById(R.id.tab_pm));
            AppFlow.click(host, chat.findViewById(R.id.tab_chat));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("Old news")));
            more(host, chat, "Clear");
            // rows returns an empty string when the adapter has no rows.
            assertEquals("", rows(chat));
        }
    }

    @Test
    public void reportShowsTheEmailNotice() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Reporter26");
        // A guest account has no email, so Report shows the notice instead of reporting.
        more(host, chat, "Report");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Account without email", shadowOf(dialog).getTitle().toString());
        assertEquals("please set your email.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void handGoesUpAndDown() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Hand27");
        try (SecondClient other = new SecondClient(0, "Seer27", null, 101)) {
            int me = mySeq();
            more(host, chat, "Hand Up");
            // The predicate waits for my own 108 with bit 0x20000 set, skipping any other 108 the
            // other client receives first.
            other.await(108, f -> f.p1 == me && (f.p2 & 0x20000) != 0);
            // The More popup changes the label to "Hand Down" after the 108, so the test polls for
            // that label.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> moreItem("Hand Down") != null));
            click(host, moreItem("Hand Down"));
            other.await(108, f -> f.p1 == me && (f.p2 & 0x20000) == 0);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> moreItem("Hand Up") != null));
        }
    }

    @Test
    public void bannerShowsTopicThenWhoIsTalking() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Banner36");
        try (SecondClient other = new SecondClient(0, "Singer36", null, 101)) {
            other.send(new Body().frame(113, other.seq, 0));
            TextView banner = chat.findViewById(R.id.sys_msg_banner);
            // The topic shows first; after the 113 the banner switches to the talking user.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> banner.getText().toString().equals("Topic: Welcome to the Main Hall")));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> banner.getText().toString().equals("Talking: Singer36")));
        }
    }

    @Test
    public void userListPicksTheTargetAndDropsWhoLeft() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Picker37");
        SecondClient other = new SecondClient(1002, "Member2", "pass1002", 101);
        AppFlow.click(host, chat.findViewById(R.id.all_user_list));
        ListView users = chat.findViewById(R.id.chat_user_list);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(users).contains("Member2")));
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            View row = users.getAdapter().getView(i, null, users);
            // startsWith picks the row of the user whose drawn texts begin with that nick; its row
            // is clicked to choose it as the target.
            if (Host.texts(row).startsWith("Member2")) {
                click(host, row);
            }
        }
        // Choosing a user puts its nick on the target button in place of All.
        assertEquals("Member2", ((TextView) chat.findViewById(R.id.all_user_list)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_content_layout).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.video_layout).getVisibility());
        send(chat, "Just you");
        Frame text = other.await(104, f -> true);
        // With a target chosen, p2 is that user's seq instead of 0.
        assertEquals(other.seq, text.p2);
        assertEquals("Just you", text.s());

        AppFlow.click(host, chat.findViewById(R.id.all_user_list));
        assertTrue(Host.texts(users).contains("Member2"));
        other.close();
        assertTrue(host.runUntil(AppFlow.WAIT, () -> !Host.texts(users).contains("Member2")));
        // After the close only the user who left is dropped; my own row stays.
        assertTrue(Host.texts(users).contains("Picker37"));
        User none = new User(-1, "None");
        // A user compares equal to itself, and my user compares as 1 against the seq -1 "None"
        // user.
        assertEquals(0, none.compareTo(none));
        assertEquals(1, ManagerProxy.getManager(IUserManager.class).getUserMsg(mySeq()).compareTo(none));
    }

    @Test
    public void autoReplyAnswersTextsAddressedToMe() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Away39");
        try (SecondClient other = new SecondClient(0, "Asker39", null, 101)) {
            int me = mySeq();
            AppFlow.click(host, chat.findViewById(R.id.tab_tools));
            // The Tools tab's switch may not exist right after the click, so the test polls for
            // it.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> chat.findViewById(R.id.sb_auto_message) != null));
            AppFlow.click(host, chat.findViewById(R.id.sb_auto_message));
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) dialog.findViewById(R.id.edit_auto_msg)).setText("I am away");
            AppFlow.click(host, dialog.findViewById(R.id.auto_msg_ok));
            // Enabling the auto reply sends my 108 with bit 0x10000 set.
            other.await(108, f -> f.p1 == me && (f.p2 & 0x10000) != 0);
            AppFlow.click(host, chat.findViewById(R.id.tab_chat));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> chat.findViewById(R.id.chatting_content) != null));

            // A second parameter of my seq addresses the text to me, which is what makes the auto
            // reply answer.
            other.send(new Body().s("Are you there?").frame(104, other.seq, me));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> rows(chat).contains("Away39 | to | Asker39 | I am away")));
            // The reply is sent back to the asker: p1 is me, p2 is the asker's seq.
            Frame reply = other.await(104, f -> true);
            assertEquals(me, reply.p1);
            assertEquals(other.seq, reply.p2);
            assertEquals("I am away", reply.s());
        }
    }

    @Test
    public void heartbeatAndUserChangesWhileInTheRoom() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host, "Keeper81");
        try (SecondClient other = new SecondClient(0, "Changer81", null, 101)) {
            AppFlow.click(host, chat.findViewById(R.id.all_user_list));
            ListView users = chat.findViewById(R.id.chat_user_list);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(users).contains("Changer81")));
            // A 107 carrying a new nick renames the user in the list.
            other.send(new Body().s("Renamed81").frame(107, other.seq, 0));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(users).contains("Renamed81")));
            // A 131 with value 3 makes the user's row show the "[Cam]" mark.
            other.send(new Body().frame(131, other.seq, 3));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(users).contains("Renamed81 | [Cam]")));

            // 29 s in the room: the main looper's clock moves on, and a heartbeat goes out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            // The heartbeat is recognised by the socket's log line for Order=128.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> ShadowLog.getLogsForTag("BMSocket").stream()
                    .anyMatch(l -> l.msg.contains("Sent message: Order=128"))));
        }
    }

    private static ChattingActivity enter(Host host, String nick) throws Exception {
        // uid 0 with a null password logs in as a guest.
        ChattingActivity chat = AppFlow.enterRoom(host, AppFlow.toRoomList(host, 0, nick, null), "Main Hall");
        // In the room once the server listed me (106).
        assertTrue(host.runUntil(AppFlow.WAIT, () -> chat.findViewById(R.id.chatting_content) != null
                && ManagerProxy.getManager(IUserManager.class).getUserMsg(mySeq()) != null));
        return chat;
    }

    /** Types text into the input and sends it with the keyboard's send key. */
    private static void send(ChattingActivity chat, String text) {
        EditText edit = chat.findViewById(R.id.edit_chat);
        edit.setText(text);
        // IME_ACTION_SEND goes to the editor action listener just as the keyboard's send key
        // would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** The texts of every row of the chat list, as its adapter draws them. */
    private static String rows(ChattingActivity chat) {
        ListView list = chat.findViewById(R.id.chatting_content);
        StringBuilder out = new StringBuilder();
        // A null list, when the Chat tab is not shown, gives an empty string instead of failing.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Rows are joined with " | ", and Host.texts joins a row's texts the same way, so a
            // text row reads "Nick | to | All | text".
            out.append(i > 0 ? " | " : "").append(Host.texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** Opens "More" and taps the item with this label. */
    private static void more(Host host, ChattingActivity chat, String label) {
        AppFlow.click(host, chat.findViewById(R.id.more_button));
        // The label is the assertion's message, so a missing item names itself in the failure.
        assertNotNull(label, moreItem(label));
        click(host, moreItem(label));
    }

    /** The icon of the "More" item with this label, or null. */
    private static View moreItem(String label) {
        ViewGroup root = (ViewGroup) popup().getContentView();
        return find(root, label);
    }

    private static View find(View view, String label) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView desc = group.findViewById(R.id.tv_desc);
            // The parent check matches only the group that holds the label directly, so the
            // returned icon belongs to the same item and not to an enclosing layout.
            if (desc != null && desc.getParent() == group && label.equals(desc.getText().toString())) {
                return group.findViewById(R.id.iv_indicator);
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static GridView grid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        // The instanceof test inside the loop condition makes a leaf view skip the loop and return
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = grid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    /** Taps the colour at this position of the first page of the palette. */
    private static void color(TextSettingActivity setting, int position) {
        // The first GridView found under the view pager is the first page of the palette.
        GridView palette = grid(setting.findViewById(R.id.viewpager_text_setting));
        palette.getAdapter().getView(position, null, palette).findViewById(R.id.img_color_item).performClick();
    }

    private static void click(Host host, View view) {
        // performClick returns true only when a click listener ran; host.step then runs the work
        // that click posted.
        assertTrue(view.performClick());
        host.step();
    }
}
