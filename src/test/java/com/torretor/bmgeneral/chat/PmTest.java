package com.torretor.bmgeneral.chat;

import static com.torretor.ChatScreen.mySeq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torretor.AppFlow;
import com.torretor.ChatScreen;
import com.torretor.SecondClient;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.voice.AudioPlayer;
import com.torretor.bmcore.manager.voice.AudioRecorder;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.WebSiteListActivity;
import com.torretor.bmgeneral.chat.widget.MoreItem;
import com.torretor.bmgeneral.picture.PictureActivity;
import com.torretor.common.event.EventCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * The PM tab (J40-J42, J44): Member2 runs the app in Main Hall, Member3 (and a guest where a third
 * user is needed) are second clients on the chat stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PmTest {

    private final List<SecondClient> clients = new ArrayList<>();
    private Host host;
    private ChattingActivity chat;

    /**
     * The app's session ends with the test: its listeners go (each app start registers new
     * managers in the static EventCenter), its microphone and socket close and its screens close.
     */
    @After
    public void close() throws Exception {
        for (SecondClient c : clients) {
            c.close();
        }
        AudioRecorder.getInstance().stopRecording();
        for (Activity a = host.current(); a != null; a = host.current()) {
            a.finish();
            host.step();
        }
    }

    /** J40: unread counts on the tab badge and the PM list row clear when the conversation opens. */
    @Test
    public void openConversationClearsUnreadCounts() throws Exception {
        SecondClient m3 = enter("Member3");
        m3.send(new Body().s("hello Member2").frame(105, m3.seq, mySeq()));
        TextView badge = chat.findViewById(R.id.tv_msg_count_pri);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> badge.getVisibility() == View.VISIBLE));
        assertEquals("1", badge.getText().toString());

        ListView list = pmList();
        View row = list.getAdapter().getView(position(list, "Member3"), null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_unread_count)).getText().toString());

        View pm = openPm("Member3");
        assertTrue(Host.texts(pm.findViewById(R.id.pm_chat_content)).contains("hello Member2"));
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(0, user(m3.seq).getUnreadCount());
    }

    /** J41: private text and an emoticon go out as 105 to the open conversation's user; a reply shows. */
    @Test
    public void privateTextAndEmoticonReachTheOtherUser() throws Exception {
        SecondClient m3 = enter("Member3");
        View pm = openPm("Member3");
        EditText edit = pm.findViewById(R.id.edit_chat);
        edit.setText("hi Member3");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Frame text = m3.await(105, f -> true);
        assertEquals(mySeq(), text.p1);
        assertTrue(text.s().contains("hi Member3"));

        host.runFor(1100);
        AppFlow.click(host, pm.findViewById(R.id.img_keyboard_emoticon));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> popup(R.id.btn_postemoticon) != null));
        View emoticons = popup(R.id.btn_postemoticon);
        GridView grid = findGrid(emoticons);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        AppFlow.click(host, grid.getAdapter().getView(0, null, grid));
        String typed = edit.getText().toString();
        assertTrue(typed.matches("\\{.+\\}"));
        AppFlow.click(host, emoticons.findViewById(R.id.btn_postemoticon));
        assertTrue(m3.await(105, f -> true).s().contains(typed));

        m3.send(new Body().s("reply " + typed).frame(105, m3.seq, mySeq()));
        ListView content = pm.findViewById(R.id.pm_chat_content);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> content.getAdapter().getCount() == 3));
    }

    /**
     * J42: the VPM invitation (116) goes to the open conversation's user; the peer's accept (117)
     * presses my VPM button and marks both users; ending it (118) resets both and stops the voice.
     */
    @Test
    public void voicePmRequestAcceptAndEnd() throws Exception {
        quietMicrophone();
        SecondClient m3 = enter("Member3");
        View pm = openPm("Member3");
        View vpm = moreItem(pm, "VPM");
        AppFlow.click(host, vpm);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Can you Voice PM with me?",
                ((TextView) dialog.findViewById(R.id.op_edit_input)).getText().toString());
        AppFlow.click(host, dialog.findViewById(R.id.btn_enter));
        Frame invite = m3.await(116, f -> true);
        assertEquals(mySeq(), invite.p1);
        assertEquals(m3.seq, invite.p2);
        assertEquals("Can you Voice PM with me?", invite.s());

        m3.send(new Body().frame(117, m3.seq, mySeq()));
        // The button is pressed on the main thread, after the socket thread has set the states.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> user(mySeq()).getChatState() == 2
                && !((MoreItem) ((View) vpm.getParent()).getTag()).isNormalStatus()));
        assertEquals(2, user(m3.seq).getChatState());
        assertTrue("Member3's channel plays", host.runUntil(AppFlow.WAIT, () -> AudioPlayer.getPlayer(4).isPlaying()));

        // The stand-in answers with one 118 (P1 me); the app resets both of us from it.
        AppFlow.click(host, vpm);
        m3.await(118, f -> f.p1 == mySeq());
        assertTrue(host.runUntil(AppFlow.WAIT, () -> user(mySeq()).getChatState() == 0
                && user(m3.seq).getChatState() == 0));
        assertTrue(((MoreItem) ((View) vpm.getParent()).getTag()).isNormalStatus());
        assertTrue("my recording and Member3's channel stop", host.runUntil(AppFlow.WAIT,
                () -> !AudioRecorder.getInstance().isRecording() && !AudioPlayer.getPlayer(4).isPlaying()));
    }

    /** J62 from the PM tab: a user's leave that is still on its way as I log out doesn't stop the logout. */
    @Test
    public void logoutFromThePmTabReachesTheSiteList() throws Exception {
        SecondClient m3 = enter("Member3");
        pmList();
        m3.close();
        Thread.sleep(500);
        ManagerProxy.getManager(ILoginManager.class).logout(null);
        assertTrue(host.runUntil(ChatScreen.LONG, () -> host.current(WebSiteListActivity.class) != null));
    }

    /** J44: Clear empties the conversation, Font opens the text settings, Report asks for a mail, a picture goes privately (147). */
    @Test
    public void moreMenuClearFontReportAndPicture() throws Exception {
        SecondClient m3 = enter("Member3");
        View pm = openPm("Member3");
        m3.send(new Body().s("to be cleared").frame(105, m3.seq, mySeq()));
        ListView content = pm.findViewById(R.id.pm_chat_content);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> content.getAdapter().getCount() == 1));
        AppFlow.click(host, moreItem(pm, "Clear"));
        assertEquals(0, content.getAdapter().getCount());

        AppFlow.click(host, moreItem(pm, "Font"));
        assertNotNull(AppFlow.await(host, TextSettingActivity.class));
        host.current().finish();
        AppFlow.await(host, ChattingActivity.class);

        AppFlow.click(host, moreItem(pm, "Report"));
        assertEquals("please set your email.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppFlow.click(host, moreItem(pm, "Upload Pic"));
        ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.list_operator);
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        PictureActivity gallery = AppFlow.await(host, PictureActivity.class);
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(17, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pm.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The gallery hands back the chosen file's path, as PictureActivity does.
        gallery.finish();
        shadowOf(chat).callOnActivityResult(pick.requestCode, ChattingActivity.RESULT_OK,
                new Intent().putExtra(PictureActivity.class.getSimpleName(), picture.getPath()));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> content.getAdapter().getCount() == 1
                && ((Message) content.getAdapter().getItem(0)).getHttpStatusCode() == 200));
        Frame file = m3.await(147, f -> true);
        assertEquals(mySeq(), file.p1);
        assertEquals(m3.seq, file.p2);
    }

    /**
     * The PM list and the More menu follow what is shown: a row picks its user although a user
     * above it has left, the VPM invitation goes to the user opened second, and after a tab
     * switch Clear empties the conversation shown.
     */
    @Test
    public void listAndMoreMenuFollowWhatIsShown() throws Exception {
        SecondClient m3 = enter("Member3");
        SecondClient guest = second(0, "Zed");
        View pm = openPm("Member3");
        moreItem(pm, "VPM");
        AppFlow.click(host, pm.findViewById(R.id.more_button));
        AppFlow.click(host, pm.findViewById(R.id.pm_back));
        m3.send(new Body().frame(103, m3.seq, 0));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> user(m3.seq) == null));
        pm = openPm("Zed");
        AppFlow.click(host, moreItem(pm, "VPM"));
        AppFlow.click(host, ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter));
        assertEquals(mySeq(), guest.await(116, f -> true).p1);

        AppFlow.click(host, pm.findViewById(R.id.more_button));
        AppFlow.click(host, chat.findViewById(R.id.tab_chat));
        guest.send(new Body().s("kept?").frame(105, guest.seq, mySeq()));
        pm = openPm("Zed");
        ListView content = pm.findViewById(R.id.pm_chat_content);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> content.getAdapter().getCount() == 1));
        AppFlow.click(host, moreItem(pm, "Clear"));
        assertEquals(0, content.getAdapter().getCount());
    }

    /**
     * Accepting an invitation with "Yes, I will." sends 117 to the inviter; while that conversation
     * is open the invitation does not count as unread. VPM and camera states of other users leave
     * my buttons alone.
     */
    @Test
    public void acceptInvitationAndOtherUsersStates() throws Exception {
        quietMicrophone();
        SecondClient m3 = enter("Member3");
        SecondClient guest = second(0, "Zed");
        View pm = openPm("Member3");
        View vpm = moreItem(pm, "VPM");
        View camera = moreItem(pm, "Camera On");

        guest.send(new Body().s("Zed?").frame(116, guest.seq, m3.seq));
        m3.await(116, f -> true);
        m3.send(new Body().frame(117, m3.seq, guest.seq));
        m3.send(new Body().frame(131, m3.seq, 3));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> user(m3.seq).getChatState() == 2
                && user(m3.seq).getSupportVideoState() == 3));
        assertTrue(((MoreItem) ((View) vpm.getParent()).getTag()).isNormalStatus());
        assertTrue(((MoreItem) ((View) camera.getParent()).getTag()).isNormalStatus());
        m3.send(new Body().frame(118, m3.seq, 0));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> user(m3.seq).getChatState() == 0));

        m3.send(new Body().s("Talk?").frame(116, m3.seq, mySeq()));
        ListView content = pm.findViewById(R.id.pm_chat_content);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(content).contains("Talk? Yes, I will.")));
        assertEquals(View.GONE, chat.findViewById(R.id.tv_msg_count_pri).getVisibility());
        TextView invitation = findText(content, "Yes, I will.");
        Spanned text = (Spanned) invitation.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(invitation);
        Frame accept = m3.await(117, f -> f.p1 == mySeq());
        assertEquals(mySeq(), accept.p1);
        assertEquals(m3.seq, accept.p2);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> !((MoreItem) ((View) vpm.getParent()).getTag()).isNormalStatus()));
        m3.send(new Body().frame(118, m3.seq, 0));
        assertTrue(host.runUntil(AppFlow.WAIT, () -> ((MoreItem) ((View) vpm.getParent()).getTag()).isNormalStatus()
                && !AudioRecorder.getInstance().isRecording()));
    }

    /** Logs the app in as Member2 into Main Hall, then a second client as nick (Member3 or a guest). */
    private SecondClient enter(String nick) throws Exception {
        host = AppFlow.start();
        chat = AppFlow.enterRoom(host, AppFlow.toRoomList(host, 1002, "Member2", "pass1002"), "Main Hall");
        return second(1003, nick);
    }

    private SecondClient second(int uid, String nick) throws Exception {
        SecondClient c = new SecondClient(uid, nick, uid == 0 ? null : "pass" + uid, 101);
        clients.add(c);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> user(c.seq) != null));
        return c;
    }

    /**
     * VPM voice is the voice jobs' chain; for the VPM tests the microphone hears nothing, so only
     * the 116-118 exchange goes out.
     */
    private static void quietMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return 0;
            }
        });
    }

    private static User user(int seq) {
        return ManagerProxy.getManager(IUserManager.class).getUserMsg(seq);
    }

    /** The PM tab's user list (the tab is opened if needed). */
    private ListView pmList() {
        if (!(chat.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof PmListFragment)) {
            AppFlow.click(host, chat.findViewById(R.id.tab_pm));
        }
        ListView list = chat.findViewById(R.id.pm_user_list);
        assertNotNull(list);
        return list;
    }

    /** Taps nick's row on the PM list; returns the PM fragment's view showing that conversation. */
    private View openPm(String nick) {
        ListView list = pmList();
        assertTrue(host.runUntil(AppFlow.WAIT, () -> position(list, nick) >= 0));
        int position = position(list, nick);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.step();
        View pm = chat.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
        assertEquals(nick, ((TextView) pm.findViewById(R.id.pm_user_nick)).getText().toString());
        return pm;
    }

    private static int position(ListView list, String nick) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (nick.equals(((User) list.getAdapter().getItem(i)).getNick())) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the More popup if it is not showing and returns the icon of the item labelled label. */
    private View moreItem(View pm, String label) {
        if (!PmListFragment.isPopupWindow()) {
            AppFlow.click(host, pm.findViewById(R.id.more_button));
        }
        TextView desc = findText(popup(R.id.popup_window_layout), label);
        return ((View) desc.getParent()).findViewById(R.id.iv_indicator);
    }

    /** The popup window shown last that holds the view id, or null. */
    private static View popup(int id) {
        View found = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && root.findViewById(id) != null) {
                found = root;
            }
        }
        return found;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
