/*
 * Checks the chat room list by driving the app under Robolectric through AppFlow and Host: each
 * test starts the app, reaches the list as a fresh guest and then acts on it. Rooms arrive
 * asynchronously, so each test waits on host.runUntil with AppFlow.WAIT before reading rows.
 * rowTexts renders every adapter position and keeps each row's first text, so whole-list order can
 * be compared as one string. tapLockedRoom opens and fills the password dialog. awayAndBack
 * instead pumps the main looper itself through idle.
 */
package com.torretor.bmgeneral.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torretor.AppFlow;
import com.torretor.SecondClient;
import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.chat.adapter.ChatRoomListAdapter;
import com.torretor.bmgeneral.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.Host;

/**
 * The room list (J17-J20): rooms grouped under their categories, entering a room, a locked room,
 * switching rooms from the chat header, and leaving the list.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {

    @Test
    public void roomsListedUnderCategoriesAndEntered() throws Exception {
        Host host = AppFlow.start();
        ChatRoomActivity rooms = AppFlow.toRoomList(host, 0, "Guest17", null);
        ListView list = rooms.findViewById(R.id.lv_chat_room);
        // Jazz is the last row in the expected order, so its arrival is taken as the list being
        // loaded.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> AppFlow.position(list, "Jazz") >= 0));
        // Away from the list and back: it is asked for again and shown once.
        awayAndBack(rooms);
        assertEquals("Lobby | Main Hall | Locked Room | Music | Jazz", rowTexts(list));
        // Locked Room arriving after Music still goes under Lobby.
        ChatRoomListAdapter rows = (ChatRoomListAdapter) list.getAdapter();
        // Positions 1, 4 and 2 are Main Hall, Jazz and Locked Room. The category rows at 0 and 3
        // are left out, so the adapter must rebuild the headers itself and put Locked Room back
        // under Lobby.
        rows.setRoomList(Arrays.asList((ChatRoom) rows.getItem(1), (ChatRoom) rows.getItem(4), (ChatRoom) rows.getItem(2)));
        assertEquals("Lobby | Main Hall | Locked Room | Music | Jazz", rowTexts(list));
        // Locked Room's row reused for Main Hall: no lock, and the camera.
        View row = rows.getView(1, rows.getView(2, null, list), list);
        assertEquals(View.GONE, row.findViewById(R.id.iv_lock).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_camera).getVisibility());

        ChattingActivity chat = AppFlow.enterRoom(host, rooms, "Main Hall");
        assertEquals("Main Hall", ((TextView) chat.findViewById(R.id.room_name)).getText().toString());
        // The user list is filled asynchronously, so the test waits until the guest's own name
        // shows up in it.
        AppFlow.click(host, chat.findViewById(R.id.all_user_list));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(chat.findViewById(R.id.chat_user_list)).contains("Guest17")));
    }

    @Test
    public void lockedRoomAsksForItsPassword() throws Exception {
        Host host = AppFlow.start();
        ChatRoomActivity rooms = AppFlow.toRoomList(host, 0, "Guest18", null);
        tapLockedRoom(host, rooms, "nope");
        assertTrue(host.runUntil(AppFlow.WAIT, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Wrong room password.", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the room list in front.
        assertEquals(rooms, host.current());

        // The second try runs on the same list activity, so the dialog must work again after a
        // rejected password.
        tapLockedRoom(host, rooms, "secret");
        ChattingActivity chat = AppFlow.await(host, ChattingActivity.class);
        assertEquals("Locked Room", ((TextView) chat.findViewById(R.id.room_name)).getText().toString());
    }

    @Test
    public void headerSwitchesRoomsOrReturns() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = AppFlow.enterRoom(host, AppFlow.toRoomList(host, 0, "Guest19", null), "Main Hall");
        // The second connection stays open while the room is switched, and try-with-resources
        // closes it afterwards.
        try (SecondClient other = new SecondClient(0, "Watcher19", null, 101)) {
            AppFlow.click(host, chat.findViewById(R.id.back_to_list));
            // The current room just closes the list.
            assertEquals(chat, AppFlow.enterRoom(host, AppFlow.await(host, ChatRoomActivity.class), "Main Hall"));
            assertEquals("Main Hall", roomName(chat));

            AppFlow.click(host, chat.findViewById(R.id.back_to_list));
            ChattingActivity jazz = AppFlow.enterRoom(host, AppFlow.await(host, ChatRoomActivity.class), "Jazz");
            // The room name is read until it changes, since the switch completes asynchronously.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> "Jazz".equals(roomName(jazz))));
            // The predicate accepts any message, so this only waits for the second client to
            // receive code 103.
            other.await(103, f -> true);
        }
    }

    @Test
    public void leavingTheListOutsideARoomLogsOut() throws Exception {
        Host host = AppFlow.start();
        ChatRoomActivity rooms = AppFlow.toRoomList(host, 0, "Guest20", null);
        // The only check is that SplashActivity comes up after the back control.
        AppFlow.click(host, rooms.findViewById(R.id.ll_chatroom_back));
        AppFlow.await(host, SplashActivity.class);
    }

    /**
     * Pauses and resumes the room list as a phone does when the user comes back to it, and lets the
     * main looper alone run until the list is in (Host.step would resume the list again, without a
     * pause, while its loading dialog has the focus).
     */
    private static void awayAndBack(ChatRoomActivity rooms) throws InterruptedException {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(rooms);
        // The condition never holds, so this always idles the full second, and the false result is
        // ignored.
        idle(1000, () -> false);
        instrumentation.callActivityOnResume(rooms);
        // Taken right after the resume, so this is the dialog that the resume opened.
        Dialog loading = ShadowDialog.getLatestDialog();
        ListView list = rooms.findViewById(R.id.lv_chat_room);
        assertTrue(idle(AppFlow.WAIT, () -> !loading.isShowing() && AppFlow.position(list, "Jazz") >= 0));
        // A further second lets the work the reload posted finish before the caller asserts.
        idle(1000, () -> false);
    }

    /**
     * Alternates 20 ms of looper time with a 20 ms real sleep, so that work from other threads can
     * reach the main looper. The condition is checked first, so a condition already true returns
     * at once. Otherwise it gives false once the wall clock passes the deadline. With 1000 ms that
     * is at most about 50 rounds.
     */
    private static boolean idle(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return true;
    }

    private static void tapLockedRoom(Host host, ChatRoomActivity rooms, String password) {
        ListView list = rooms.findViewById(R.id.lv_chat_room);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> AppFlow.position(list, "Locked Room") >= 0));
        int position = AppFlow.position(list, "Locked Room");
        // The row is freshly rendered, and its position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The alert's custom view is cast to the EditText that takes the password.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        AppFlow.click(host, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String roomName(ChattingActivity chat) {
        TextView name = chat.findViewById(R.id.room_name);
        // A missing view gives null instead of a NullPointerException, so the runUntil check in
        // the test can keep polling.
        return name == null ? null : name.getText().toString();
    }

    private static String rowTexts(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the text before the first " | " of each row is kept, so "Jazz | 5" becomes
            // "Jazz".
            out.append(i > 0 ? " | " : "").append(Host.texts(list.getAdapter().getView(i, null, list)).split(" \\| ")[0]);
        }
        return out.toString();
    }
}
