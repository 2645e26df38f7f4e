package com.torretor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.WebSiteListActivity;
import com.torretor.bmgeneral.chat.ChatFragment;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.room.ChatRoomActivity;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;

/** What the job tests look up on the chat screen, shared by them. */
public final class ChatScreen {

    /** The splash waits 3 s of looper time, which a busy machine stretches past AppFlow.WAIT. */
    public static final long LONG = 120000;

    private ChatScreen() {
    }

    /** From the site list the app starts at into Main Hall as this user (a guest when password is null). */
    public static ChattingActivity enter(Host host, int uid, String nick, String password) throws Exception {
        assertTrue(host.runUntil(LONG, () -> host.current(WebSiteListActivity.class) != null));
        return inMainHall(host, AppFlow.toRoomList(host, uid, nick, password));
    }

    /** Enters Main Hall from the room list, once my user arrived. */
    public static ChattingActivity inMainHall(Host host, ChatRoomActivity rooms) {
        AppFlow.enterRoom(host, rooms, "Main Hall");
        assertTrue(host.runUntil(AppFlow.WAIT, () -> ManagerProxy.getManager(IUserManager.class)
                .getUserMsg(mySeq()) != null));
        // The host may have opened the chat screen more than once; the user sees the last one.
        return host.current(ChattingActivity.class);
    }

    /** Member2 enters Main Hall from the app's start. */
    public static ChattingActivity enter(Host host) throws Exception {
        // ChatFragment keeps its "more" menu in a static field (JOBS.md J25): one that an earlier
        // test of this JVM built belongs to a dead screen.
        Field popup = ChatFragment.class.getDeclaredField("morePopupWindow");
        popup.setAccessible(true);
        popup.set(null, null);
        return AppFlow.enterRoom(host, AppFlow.toRoomList(host, 1002, "Member2", "pass1002"), "Main Hall");
    }

    /**
     * Ends a test's app run: closes the other users, then logs out as the app does, since Robolectric
     * keeps the app's singletons (socket, managers) from one test to the next.
     */
    public static void logOut(Host host, List<SecondClient> others) throws Exception {
        for (SecondClient c : others) {
            c.close();
        }
        if (host != null) {
            ManagerProxy.getManager(ILoginManager.class).logout(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** My sequence in the room. */
    public static int mySeq() {
        return ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
    }

    /** Opens the Chat tab's "more" menu if needed and returns the icon of the item labelled label. */
    public static View moreItem(Host host, ChattingActivity chat, String label) {
        if (!ChatFragment.isPopupWindow()) {
            AppFlow.click(host, chat.findViewById(R.id.more_button));
        }
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (View item : views(root, R.id.tv_desc)) {
            if (label.equals(((TextView) item).getText().toString())) {
                return ((View) item.getParent()).findViewById(R.id.iv_indicator);
            }
        }
        throw new AssertionError("no item " + label + " in " + Host.texts(root));
    }

    /** The label of a "more" menu item's icon. */
    public static String label(View icon) {
        return ((TextView) ((View) icon.getParent()).findViewById(R.id.tv_desc)).getText().toString();
    }

    /** The row of user seq on the displayed user list, or -1. */
    public static int position(int seq) {
        List<User> users = ManagerProxy.getManager(IUserManager.class).getDisplayedUserList();
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == seq) {
                return i;
            }
        }
        return -1;
    }

    /** The link span labelled text in a message on the screen, or null. */
    public static ClickableSpan link(Activity activity, String text) {
        for (View v : views(activity.getWindow().getDecorView(), R.id.msg_content)) {
            CharSequence s = ((TextView) v).getText();
            if (s instanceof Spanned && s.toString().contains(text)) {
                ClickableSpan[] spans = ((Spanned) s).getSpans(0, s.length(), ClickableSpan.class);
                return spans.length > 0 ? spans[0] : null;
            }
        }
        return null;
    }

    /** Every view under root with this id. */
    public static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }
}
