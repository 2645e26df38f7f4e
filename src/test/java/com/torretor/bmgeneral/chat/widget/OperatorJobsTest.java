/*
 * Tests operator and admin actions end to end. The app logs in through AppFlow and enters a room,
 * while a SecondClient plays the other party, both watching the frames the app sends and sending
 * frames the app must react to. Each test first calls operatorWithMember or memberWithOperator,
 * which fill host, chat and other. operatorMenu and adminMenu open the two menus and choose taps
 * an item by label, while op, topic and notice check the outcome on the wire and in the public
 * chat. adminMenu sets roomChanged, and tearDown then restores Main Hall's room state, which
 * outlives a single test.
 */
package com.torretor.bmgeneral.chat.widget;

import static com.torretor.AppFlow.WAIT;
import static com.torretor.ChatScreen.mySeq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.torretor.AppFlow;
import com.torretor.SecondClient;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.room.IChatRoomListEvent;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.chat.PmListFragment;
import com.torretor.bmgeneral.chat.ToolsFragment;
import com.torretor.bmgeneral.chat.adapter.OperationItem;
import com.torretor.bmgeneral.room.ChatRoomActivity;
import com.torretor.bmgeneral.room.ChatRoomMoveActivity;
import com.torretor.common.event.EventCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * Operator and admin jobs (J45-J53, J64-J70): the operator 1001 (levelRange 101, every privilege) in
 * Main Hall acts on member 1003 from the PM header's operator menu (OperatorDialog) or from Tools,
 * Administration (AdminDialog); then the rules those menus rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorJobsTest {

    /**
     * Set by operatorWithMember or memberWithOperator at the start of each test.
     */
    private Host host;
    /**
     * Replaced when a test re-enters another room, so later helpers act on the current chat
     * screen.
     */
    private ChattingActivity chat;
    /**
     * Closed in tearDown; a test that swaps in a new client closes the old one itself.
     */
    private SecondClient other;
    /** Whether an admin item may have changed Main Hall on the chat stand-in, which lives on. */
    private boolean roomChanged;

    @After
    public void tearDown() throws Exception {
        // other is still null if the test failed before connecting.
        if (other != null) {
            other.close();
        }
        // Only tests that opened the admin menu pay for the reset frames.
        if (roomChanged) {
            resetMainHall();
        }
    }

    @Test
    public void j45OperatorMenuListsWhatThePrivilegesAllow() throws Exception {
        operatorWithMember();
        // The exact order of the items is checked, not just that they are present, ending with
        // Cancel.
        assertEquals(Arrays.asList("Deliver Mic", "Block", "Change Nick", "Change Icon", "Read Disabled",
                "Talk Disabled", "Write Disabled", "Kick", "Recover", "OP VPM", "Change Level", "7 days", "Blackroom",
                "1 hour", "1 day", "Change Color", "Show Level & Ugid", "Move User", "Cancel"), items(operatorMenu()));
    }

    @Test
    public void j46DeliverAndTakeBackTheMic() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Deliver Mic");
        // The member's client must receive a 113 carrying its own seq, and the app's record of the
        // member must reach chat state 1; the menu reopened afterwards offers Release Mic.
        other.await(113, f -> f.p1 == other.seq);
        notice("Admin Operator passed the mic to Member3");
        assertTrue(host.runUntil(WAIT, () -> target().getChatState() == 1));
        choose(operatorMenu(), "Release Mic");
        other.await(114, f -> f.p1 == other.seq);
        notice("Admin Operator took the mic to Member3");
        assertTrue(host.runUntil(WAIT, () -> target().getChatState() == 0));
    }

    @Test
    public void j47BlockAndUnblock() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Block");
        // No frame is awaited here; the flag on the app's user record has changed as soon as the
        // item has been chosen.
        assertTrue(target().isBlock());
        choose(operatorMenu(), "Unblock");
        assertFalse(target().isBlock());
    }

    @Test
    public void j48ChangeNick() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Change Nick");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.op_edit_input)).setText("Newbie");
        AppFlow.click(host, dialog.findViewById(R.id.btn_enter));
        // Sub-code 3 of 112 carries the target's seq, then the new nick, read in that order.
        Frame f = other.await(112, x -> x.p1 == 3);
        assertEquals(other.seq, f.i());
        assertEquals("Newbie", f.s());
        notice("Member3 was renamed by Operator to Newbie");
        assertEquals("Newbie", target().getNick());
    }

    @Test
    public void j49ChangeIcon() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Change Icon");
        GridView icons = chat.findViewById(R.id.gv_icons);
        // Ten icons are offered; clicking position 2 must send icon 3 (position + 1) in the low 16
        // bits of the second int.
        assertEquals(10, icons.getAdapter().getCount());
        icons.performItemClick(icons.getAdapter().getView(2, null, icons), 2, 2);
        host.step();
        Frame f = other.await(112, x -> x.p1 == 5);
        assertEquals(other.seq, f.i());
        assertEquals(3, f.i() & 0xFFFF);
        notice("Member3 was changed icon by Operator");
        assertEquals(3, target().getUserDefined1() & 0xFFFF);
        // Once an icon is picked, the tab content shows the PM list fragment again.
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof PmListFragment);
    }

    @Test
    public void j50DisableReadTalkWriteAndRecover() throws Exception {
        operatorWithMember();
        // The menu is reopened for every item; the four notices are checked afterwards, each by
        // polling until it appears.
        for (String item : new String[] {"Read Disabled", "Talk Disabled", "Write Disabled", "Recover"}) {
            choose(operatorMenu(), item);
        }
        notice("Member3 was text in disabled by Operator");
        notice("Member3 was voice out disabled by Operator");
        notice("Member3 was text out disabled by Operator");
        notice("Member3 was recovered by Operator");
    }

    @Test
    public void j51KickWithAReasonDropsTheUser() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Kick");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText reason = dialog.findViewById(R.id.edit_kick_reason);
        // The reason field starts out as "GoodBye.", and it is replaced so that the frame shows
        // the typed text is what gets sent.
        assertEquals("GoodBye.", reason.getText().toString());
        reason.setText("No spam");
        AppFlow.click(host, dialog.findViewById(R.id.kick_user_ok));
        Frame f = other.await(112, x -> x.p1 == 1);
        assertEquals(other.seq, f.i());
        assertEquals("No spam", f.s());
        notice("Member3 is kicked out from the room by Operator with a word left: No spam");
        // After the kick the member is gone from the app's user list and from the PM tab.
        assertNull(target());
        AppFlow.click(host, chat.findViewById(R.id.tab_pm));
        assertFalse(Host.texts(chat.findViewById(R.id.pm_user_list)).contains("Member3"));
    }

    @Test
    public void j52ShowLevelAndUgid() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Show Level & Ugid");
        // The notice reports the member's IP and ugid, so the member is identified by account
        // rather than by nick.
        notice("Member3 Info:  IP=127.0.0.1; Ugid=1003");
    }

    @Test
    public void j53MoveUserToTheChosenRoom() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Move User");
        ChatRoomMoveActivity move = moveScreen();
        ListView rooms = move.findViewById(R.id.lv_chat_room);
        assertTrue(host.runUntil(WAIT, () -> roomNames(rooms).contains("Jazz")));
        // The move list leaves out locked rooms.
        assertFalse(roomNames(rooms).contains("Locked Room"));
        int jazz = position(rooms, "Jazz");
        rooms.performItemClick(rooms.getAdapter().getView(jazz, null, rooms), jazz, jazz);
        // The system's part: the result goes back to the activity that asked for it.
        shadowOf(chat).receiveResult(move.getIntent(), shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
        // Sub-code 33 carries the member's seq and then the target room id, 201 for Jazz.
        Frame f = other.await(112, x -> x.p1 == 33);
        assertEquals(other.seq, f.i());
        assertEquals(201, f.i());
        notice("Member3 has been moved to Jazz by Operator");
    }

    @Test
    public void j64LockAndUnlockTheRoomWithAPassword() throws Exception {
        operatorWithMember();
        choose(adminMenu(), "Lock Room");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.op_edit_input)).setText("s3cret");
        AppFlow.click(host, dialog.findViewById(R.id.btn_enter));
        // op(8) skips the leading int, so s() reads the password; unlocking sends an empty string.
        assertEquals("s3cret", op(8).s());
        notice("Operator locked the room.");
        choose(adminMenu(), "Unlock Room");
        assertEquals("", op(8).s());
        notice("Operator unlocked the room.");
        // Once the room is unlocked the menu offers Lock Room again.
        assertTrue(items(adminMenu()).contains("Lock Room"));
    }

    @Test
    public void j65StartAndStopInterceptingPrivateText() throws Exception {
        operatorWithMember();
        choose(adminMenu(), "Start Intercept Text");
        assertTrue(host.runUntil(WAIT, () -> items(adminMenu()).contains("Stop Intercept Text")));
        // A third client is needed as the receiver of private text, so that interception can be
        // observed.
        try (SecondClient guest = new SecondClient(0, "Guest7", null, 101)) {
            assertTrue(host.runUntil(WAIT, () -> user(guest.seq) != null));
            // The member sends a 105 to the guest; the guest receives it, and the operator's app
            // must also file it under the member's seq.
            other.send(new Body().s("psst").frame(105, other.seq, guest.seq));
            guest.await(105, x -> x.p1 == other.seq);
            assertTrue(host.runUntil(WAIT, () -> texts(other.seq).contains("psst")));
            choose(adminMenu(), "Stop Intercept Text");
            assertTrue(items(adminMenu()).contains("Start Intercept Text"));
            other.send(new Body().s("again").frame(105, other.seq, guest.seq));
            guest.await(105, x -> x.p1 == other.seq);
            // Absence cannot be polled for, so the host runs 500 ms before checking that "again"
            // was not captured.
            host.runFor(500);
            assertFalse(texts(other.seq).contains("again"));
        }
        // Intercepting and stopping leave the operator in the room.
        assertTrue(ManagerProxy.getManager(IChatRoomManager.class).isInRoom());
    }

    @Test
    public void j66SetTheTopicKeepsTheFlags() throws Exception {
        operatorWithMember();
        choose(adminMenu(), "Disable Private Text");
        // Flags sit between #| and |# ahead of the topic text; setting a new topic must keep them.
        assertEquals("#|NPT|#Welcome to the Main Hall", topic());
        choose(adminMenu(), "Set Room Topic");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.op_edit_input)).setText("Jazz night");
        AppFlow.click(host, dialog.findViewById(R.id.btn_enter));
        assertEquals("#|NPT|#Jazz night", topic());
        notice("Operator has set the room topic to Jazz night");
        // The room model reports the flag too, not just the topic string.
        assertTrue(room().noPrivateText());
    }

    @Test
    public void j67OfflineBanPage() throws Exception {
        operatorWithMember();
        choose(adminMenu(), "Offline Ban");
        WebView web = chat.findViewById(R.id.web_content);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL is built from the operator's ugid, a pass value and page 1; fetching it
        // checks that the page recognises the operator.
        assertEquals("http://www.sample.example/demo/opofflineban.asp?ugid=1001&pass=b3AxMDAx&Page=1", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Signed in as operator Operator."));
        }
        // Back leaves the web page and returns to the Tools fragment.
        AppFlow.click(host, chat.findViewById(R.id.tv_back));
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ToolsFragment);
    }

    @Test
    public void j68RoomPropertiesAndTheInputLock() throws Exception {
        operatorWithMember();
        choose(adminMenu(), "Disable Public Text");
        // Each item sends the full topic again; flags are appended in the order they are set:
        // NPUT, NPT, NPV, then AF9.
        assertEquals("#|NPUT|#Welcome to the Main Hall", topic());
        AppFlow.click(host, chat.findViewById(R.id.tab_chat));
        EditText input = chat.findViewById(R.id.edit_chat);
        // With NPUT set, the chat input is disabled and its hint says why.
        assertFalse(input.isEnabled());
        assertEquals("(Public text disabled)", input.getHint().toString());
        choose(adminMenu(), "Disable Private Text");
        assertEquals("#|NPUT||NPT|#Welcome to the Main Hall", topic());
        choose(adminMenu(), "Disable Public Video");
        assertEquals("#|NPUT||NPT||NPV|#Welcome to the Main Hall", topic());
        choose(adminMenu(), "Enable Auto GetMic");
        assertEquals("#|NPUT||NPT||NPV||AF9|#Welcome to the Main Hall", topic());
        notice("Operator has set the room to Public Text Disabled, Private Text Disabled, Public Video Disabled, "
                + "VPM Enabled, Auto GetMic Enabled.");
        choose(adminMenu(), "Enable Public Text");
        // Enabling public text removes only |NPUT| and leaves the other flags in place.
        assertEquals("#|NPT||NPV||AF9|#Welcome to the Main Hall", topic());
        AppFlow.click(host, chat.findViewById(R.id.tab_chat));
        // The field is looked up again after the chat tab is reopened, rather than reusing the
        // earlier reference.
        assertTrue(((EditText) chat.findViewById(R.id.edit_chat)).isEnabled());
    }

    @Test
    public void j69StartAndStopTheVideoMeeting() throws Exception {
        operatorWithMember();
        choose(adminMenu(), "Start Video Meeting");
        // Sub-code 20 carries a byte after the skipped int: 1 to start the meeting, 0 to stop it.
        assertEquals(1, op(20).b());
        notice("Operator has set room cam to meeting mode.");
        AppFlow.click(host, chat.findViewById(R.id.tab_chat));
        // While the meeting runs, the chat tab shows the meeting button.
        assertTrue(chat.findViewById(R.id.videomeeting_btn).isShown());
        choose(adminMenu(), "Stop Video Meeting");
        assertEquals(0, op(20).b());
        notice("Operator has set room cam to free mode.");
    }

    @Test
    public void j70StartAndStopACategoryCast() throws Exception {
        operatorWithMember();
        choose(adminMenu(), "Start Cate Cast");
        // Sub-code 34 works the same way, sending 1 and then 0; the label switch is awaited with
        // runUntil rather than checked at once.
        assertEquals(1, op(34).b());
        assertTrue(host.runUntil(WAIT, () -> items(adminMenu()).contains("Stop Cate Cast")));
        choose(adminMenu(), "Stop Cate Cast");
        assertEquals(0, op(34).b());
        assertTrue(host.runUntil(WAIT, () -> items(adminMenu()).contains("Start Cate Cast")));
    }

    // ---- rules ----------------------------------------------------------------------------------

    @Test
    public void kickedClientIsLoggedOutWithTheMessage() throws Exception {
        memberWithOperator();
        // The operator client sends 112 sub-code 1 with this client's seq and a reason; the app
        // must show the kick toast, close the chat screen and leave the room.
        other.send(new Body().i(mySeq()).s("Bye").frame(112, 1, other.seq));
        assertTrue(host.runUntil(WAIT, () -> "You are kicked out by Admin.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(host.runUntil(WAIT, () -> host.current(ChattingActivity.class) == null));
        assertFalse(ManagerProxy.getManager(IChatRoomManager.class).isInRoom());
    }

    @Test
    public void movedClientLandsInTheChosenRoom() throws Exception {
        memberWithOperator();
        int me = mySeq();
        // Sub-code 33 carries this client's seq and room 201; the app must then send a 103 with
        // its own seq and end up in Jazz.
        other.send(new Body().i(me).i(201).frame(112, 33, other.seq));
        other.await(103, x -> x.p1 == me);
        assertTrue(host.runUntil(WAIT, () -> room() != null && room().getRoomId() == 201));
        assertTrue(host.runUntil(WAIT, () -> Host.texts(chat.findViewById(R.id.room_name)).equals("Jazz")));
        // The same ChattingActivity instance stays current, so the move needs no new screen.
        assertTrue(host.current() == chat);
    }

    @Test
    public void moveListShowsEachUnlockedRoomOnceAfterItResumes() throws Exception {
        operatorWithMember();
        choose(operatorMenu(), "Move User");
        ChatRoomMoveActivity move = moveScreen();
        ListView rooms = move.findViewById(R.id.lv_chat_room);
        assertTrue(host.runUntil(WAIT, () -> roomNames(rooms).contains("Jazz")));
        // Lets the updates from the first load settle, so the counter below sees only those that
        // the resume causes.
        host.runFor(2000);
        int[] lists = {0};
        // Registered with this test as its source; only list updates are counted, and single room
        // events are ignored.
        EventCenter.addListenerWithSource(this, new IChatRoomListEvent() {
            @Override
            public void onChatRoomReceived(ChatRoom chatRoom) {
            }

            @Override
            public void onChatRoomListUpdated() {
                lists[0]++;
            }
        });
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pausing and resuming through Instrumentation runs the activity's lifecycle callbacks as
        // the system would.
        instrumentation.callActivityOnPause(move);
        instrumentation.callActivityOnResume(move);
        // One list per chained category (1 and 2).
        assertTrue(host.runUntil(WAIT, () -> lists[0] == 2));
        // Each unlocked room appears once despite the two list updates, and Locked Room stays out.
        assertEquals(Arrays.asList("Main Hall", "Jazz"), roomNames(rooms));
    }

    @Test
    public void operatorItemsNeedALowerTargetAndTheOperatorsRoom() throws Exception {
        operatorWithMember();
        // A second session of the same operator 1001 is not a lower target, so only Deliver Mic,
        // Block and Cancel are offered against it.
        try (SecondClient peer = new SecondClient(1001, "Operator", "op1001", 101)) {
            assertTrue(host.runUntil(WAIT, () -> user(peer.seq) != null));
            assertEquals(Arrays.asList("Deliver Mic", "Block", "Cancel"), items(operatorMenu(peer.seq)));
        }
        chat.onBackPressed();
        host.step();
        // Back to the room list and into Jazz; the member then reconnects in room 201, so that
        // target() resolves there.
        chat = AppFlow.enterRoom(host, AppFlow.await(host, ChatRoomActivity.class), "Jazz");
        other.close();
        other = new SecondClient(1003, "Member3", "pass1003", 201);
        assertTrue(host.runUntil(WAIT, () -> target() != null));
        // In this room only Block and Cancel are offered, and the admin menu has only Cancel.
        assertEquals(Arrays.asList("Block", "Cancel"), items(operatorMenu()));
        assertEquals(Arrays.asList("Cancel"), items(adminMenu()));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** The operator (the app) in Main Hall, and member 1003 (Member3) who comes in after. */
    private void operatorWithMember() throws Exception {
        host = AppFlow.start();
        // The operator enters Main Hall before the member connects, so the member arrives as a
        // newcomer that the app must list.
        chat = AppFlow.enterRoom(host, AppFlow.toRoomList(host, 1001, "Operator", "op1001"), "Main Hall");
        other = new SecondClient(1003, "Member3", "pass1003", 101);
        // Setup is complete only once the app has a user record for the member.
        assertTrue(host.runUntil(WAIT, () -> target() != null));
    }

    /** Member 1003 (the app) in Main Hall, and the operator 1001 who comes in after. */
    private void memberWithOperator() throws Exception {
        host = AppFlow.start();
        // The same arrangement with the roles swapped: the app is the member and the second client
        // is the operator.
        chat = AppFlow.enterRoom(host, AppFlow.toRoomList(host, 1003, "Member3", "pass1003"), "Main Hall");
        other = new SecondClient(1001, "Operator", "op1001", 101);
        assertTrue(host.runUntil(WAIT, () -> target() != null));
    }

    /** Main Hall as rooms.properties has it: its topic without flags, unlocked, no meeting, no cate cast. */
    private static void resetMainHall() throws Exception {
        try (SecondClient op = new SecondClient(1001, "Operator", "op1001", 101)) {
            // Sub-code 7 restores the topic without flags, 8 sends an empty password, and 20 and
            // 34 send 0; each leads with the operator's seq except 34, which sends 0 there.
            op.send(new Body().i(op.seq).s("Welcome to the Main Hall").frame(112, 7, op.seq));
            op.send(new Body().i(op.seq).s("").frame(112, 8, op.seq));
            op.send(new Body().i(op.seq).b(0).frame(112, 20, op.seq));
            op.send(new Body().i(0).b(0).frame(112, 34, op.seq));
            // Waiting for the 34 to come back keeps the connection open until that last frame has
            // gone round, so the close does not race the sends.
            op.await(112, f -> f.p1 == 34);
        }
    }

    private static ChatRoom room() {
        return ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom();
    }

    private static User user(int seq) {
        return ManagerProxy.getManager(IUserManager.class).getUserMsg(seq);
    }

    private User target() {
        return user(other.seq);
    }

    /** The next 112 frame with this sub-code that the other client gets, read past its P3. */
    private Frame op(int code) throws InterruptedException {
        // Blocks until the next matching frame; the first int (P3) is consumed so that callers
        // read the payload next.
        Frame f = other.await(112, x -> x.p1 == code);
        f.i();
        return f;
    }

    /** The topic of the next 112/7 that the other client gets. */
    private String topic() throws InterruptedException {
        return op(7).s();
    }

    private Dialog operatorMenu() {
        return operatorMenu(other.seq);
    }

    /** PM tab, the conversation with the user of seq, then the operator button of its header. */
    private Dialog operatorMenu(int seq) {
        AppFlow.click(host, chat.findViewById(R.id.tab_pm));
        ListView users = chat.findViewById(R.id.pm_user_list);
        // The row is the user's index in the displayed user list, so that list and the adapter
        // must share an order; an absent user gives -1.
        int position = ManagerProxy.getManager(IUserManager.class).getDisplayedUserList().indexOf(user(seq));
        users.performItemClick(users.getAdapter().getView(position, null, users), position, position);
        // Stepped once so that the PM header is in place before its operator button is clicked.
        host.step();
        AppFlow.click(host, chat.findViewById(R.id.pm_user_operate));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The room-move screen, once its window has focus: Host resumes the current activity again on
     * each step until it has, and it never gives focus itself.
     */
    private ChatRoomMoveActivity moveScreen() {
        ChatRoomMoveActivity move = AppFlow.await(host, ChatRoomMoveActivity.class);
        ShadowViewRootImpl root = Shadow.extract(move.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        host.step();
        // hasWindowFocus confirms that the focus change took effect before the screen is used.
        assertTrue(move.hasWindowFocus());
        return move;
    }

    /** Tools tab, then its Administration row. */
    private Dialog adminMenu() {
        // Set before the menu opens, so even a test that only reads the menu gets Main Hall reset.
        roomChanged = true;
        AppFlow.click(host, chat.findViewById(R.id.tab_tools));
        AppFlow.click(host, chat.findViewById(R.id.ll_administration));
        return ShadowDialog.getLatestDialog();
    }

    /** The labels of an operator or admin menu, in its order. */
    private static List<String> items(Dialog menu) {
        ListView list = menu.findViewById(R.id.list_operator);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is an OperationItem, and its text is the label that choose
            // matches.
            items.add(((OperationItem) list.getAdapter().getItem(i)).getText());
        }
        return items;
    }

    /** Taps the item labelled text in an operator or admin menu. */
    private void choose(Dialog menu, String text) {
        int i = items(menu).indexOf(text);
        // The failure message lists what was offered instead.
        assertTrue(text + " offered in " + items(menu), i >= 0);
        ListView list = menu.findViewById(R.id.list_operator);
        // Clicks the row with a fresh view from the adapter, then steps the host so that the
        // item's action runs.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        host.step();
    }

    private static List<String> roomNames(ListView rooms) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            // Rows that are not ChatRoom items are skipped, so only room names are returned.
            if (rooms.getAdapter().getItem(i) instanceof ChatRoom) {
                names.add(((ChatRoom) rooms.getAdapter().getItem(i)).getRoomName());
            }
        }
        return names;
    }

    private static int position(ListView rooms, String name) {
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            Object item = rooms.getAdapter().getItem(i);
            if (item instanceof ChatRoom && name.equals(((ChatRoom) item).getRoomName())) {
                return i;
            }
        }
        // Returns -1 when no row has that name.
        return -1;
    }

    /** The contents of the public chat (0) or of the private thread with the user of seq. */
    private static List<String> texts(int seq) {
        List<String> texts = new ArrayList<>();
        for (Message m : ManagerProxy.getManager(IMessageManager.class).getMessage(seq)) {
            // String.valueOf turns null content into the text "null" instead of throwing.
            texts.add(String.valueOf(m.getContent()));
        }
        return texts;
    }

    /** Waits for a system notice in the public chat that contains text. */
    private void notice(String text) {
        // Polls the public chat (seq 0) until any message contains the text, failing with that
        // text once WAIT has passed.
        assertTrue("notice " + text, host.runUntil(WAIT, () -> texts(0).stream().anyMatch(t -> t.contains(text))));
    }
}
