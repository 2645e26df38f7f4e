/*
 * Plays a member in Main Hall against a SecondClient logged in as 1003, exchanging pictures and
 * videos through chat frames and the HTTP file service under FILES. Outgoing files come from the
 * camera flow in takePicture or from PictureActivity, whose gallery rows gallery() writes into
 * MediaStoreStandIn; incoming ones are uploaded by upload() and announced by a frame the second
 * client sends, and the app downloads and shows them. One test drives HttpManager directly to
 * check how many requests run at once. host is a field so logOut can log out after each test that
 * used it.
 */
package com.torretor.bmgeneral.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import com.torretor.AppFlow;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.login.ILoginManager;
import com.torretor.bmcore.manager.picture.IPictureManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.im.Message;
import com.torretor.SecondClient;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.picture.PictureActivity;
import com.torretor.common.http.AsyncHttpRequest;
import com.torretor.common.http.AsyncHttpRequestHandler;
import com.torretor.common.http.HttpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubs.Host;
import stubs.MediaStoreStandIn;
import stubs.StandIns;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * Pictures and file transfer (J30, J35, J82): a member sends a picture from the camera or from the
 * app's own picker, the other client downloads it from the file stand-in; a picture the other client
 * announces is downloaded, shown and opened; transfers are cancelled and retried.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTransferTest {

    /**
     * Base URL of the file service: upload.asp and download.asp hang off it, and the concurrency
     * test requests numbered paths under it.
     */
    private static final String FILES = "http://www.sample.example/public/";

    /**
     * Set only by tests that log in through the app; the concurrency test uses its own local Host,
     * so this stays null there and logOut skips the logout.
     */
    private Host host;

    @Test
    public void j30CameraPictureReachesTheOtherClient() throws Exception {
        host = AppFlow.start();
        ChattingActivity chat = member(host);
        try (SecondClient other = new SecondClient(1003, "Member3", "pass1003", 101)) {
            // takePicture returns the exact bytes written to EXTRA_OUTPUT, which the later
            // download must match byte for byte.
            byte[] photo = takePicture(host, chat, 1);
            // The sent picture's row is found in the chat list by the text it shows.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(chatList(chat)).contains("K (1)")));
            // The first frame of kind 146 the second client receives. Its fields are read in
            // order: 3, the photo's byte count, two ints skipped, 1, a name ending in .jpg, then
            // the token download() fetches.
            Frame file = other.await(146, f -> true);
            assertEquals(3, file.i());
            assertEquals(photo.length, file.i());
            file.i();
            file.i();
            assertEquals(1, file.i());
            assertTrue(file.s().endsWith(".jpg"));
            // Downloading the token with the receiver's warrant must return the photo unchanged,
            // so the upload stored the bytes as written.
            assertArrayEquals(photo, download(file.s(), AppFlow.warrant(1003, "Member3")));
        }
    }

    @Test
    public void guestIsToldPicturesAreForMembers() throws Exception {
        host = AppFlow.start();
        // Entered with uid 0, nickname Visitor and no password.
        ChattingActivity chat = enter(host, 0, "Visitor", null);
        AppFlow.click(host, chat.findViewById(R.id.more_button));
        tap(host, "Upload Pic");
        assertEquals("For registered member only", ShadowToast.getTextOfLatestToast());
        // After the refusal toast, no window shows From Album, so the picture source menu never
        // opened.
        assertEquals(null, shown("From Album"));
    }

    @Test
    public void j82PmPictureFromTheAppsOwnPicker() throws Exception {
        // Two pictures in two buckets: the picker first shows both, then only the Download bucket,
        // whose cat.png is the one that must go out.
        File beach = gallery("Camera", "beach.jpg", Color.BLUE);
        File cat = gallery("Download", "cat.png", Color.RED);
        host = AppFlow.start();
        ChattingActivity chat = member(host);
        try (SecondClient other = new SecondClient(1003, "Member3", "pass1003", 101)) {
            AppFlow.click(host, chat.findViewById(R.id.tab_pm));
            // Member3 appears on the PM tab once the second client's user is known, and tapping it
            // opens the private thread used below.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> find(chat.getWindow().getDecorView(), "Member3") != null));
            tap(host, "Member3");
            AppFlow.click(host, chat.findViewById(R.id.realtabcontent).findViewById(R.id.more_button));
            tap(host, "Upload Pic");
            tap(host, "From Album");
            // The picker is started for a result with request code 17, the code
            // callOnActivityResult hands back below.
            IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(17, pick.requestCode);
            PictureActivity picker = AppFlow.await(host, PictureActivity.class);
            ViewGroup grid = picker.findViewById(R.id.picture_grid_view);
            // Both gallery pictures must show before the bucket is changed to Download, which
            // leaves a single cell.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> grid.getChildCount() == 2));
            AppFlow.click(host, picker.findViewById(R.id.picture_choose_bucket));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> find(picker.findViewById(R.id.frame_layout), "Download") != null));
            tap(host, "Download");
            assertTrue(host.runUntil(AppFlow.WAIT, () -> grid.getChildCount() == 1));
            // Tapping the image finishes the picker with a result; the test passes the picker's
            // result code and intent to the chat's onActivityResult itself, under the request code
            // the picker was started with.
            AppFlow.click(host, grid.getChildAt(0).findViewById(R.id.image));
            assertTrue(picker.isFinishing());
            shadowOf(chat).callOnActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            View thread = chat.findViewById(R.id.pm_chat_content);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(thread).contains("K (1)")));
            // The newest row carries the PM tag, so the picture went into the private thread and
            // not the room.
            assertEquals(View.VISIBLE, lastRow((ListView) thread).findViewById(R.id.tv_tag_of_PM).getVisibility());
            // This time a frame of kind 147 whose p2 equals the second client's seq; after the
            // leading 3 and four skipped ints the name is cat.png, and the next string is the
            // token downloaded below.
            Frame file = other.await(147, f -> true);
            assertEquals(other.seq, file.p2);
            assertEquals(3, file.i());
            for (int i = 0; i < 4; i++) {
                file.i();
            }
            assertEquals("cat.png", file.s());
            assertArrayEquals(Files.readAllBytes(cat.toPath()), download(file.s(), AppFlow.warrant(1003, "Member3")));
            // Only cat.png was sent; beach.jpg is still a file afterwards.
            assertTrue(beach.isFile());
            // A rescan of a folder that is gone.
            ManagerProxy.getManager(IPictureManager.class).requestNewImageBucket("gone");
            // The test only requires that the rescan of a folder that no longer exists runs for a
            // second without an exception.
            host.runFor(1000);
        }
    }

    /** The picker's camera cell: a shot that comes back after the system recreated the picker is handed on. */
    @Test
    public void pickerCameraShotOutlivesTheRecreatedPicker() throws Exception {
        gallery("Camera", "beach.jpg", Color.BLUE);
        // Camera feature and mounted storage let the picker put its camera cell first, so one
        // gallery picture makes a grid of two cells and grid cell 0 starts the camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = AppFlow.start();
        ChattingActivity chat = member(host);
        AppFlow.click(host, chat.findViewById(R.id.realtabcontent).findViewById(R.id.more_button));
        tap(host, "Upload Pic");
        tap(host, "From Album");
        PictureActivity picker = AppFlow.await(host, PictureActivity.class);
        ViewGroup grid = picker.findViewById(R.id.picture_grid_view);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> grid.getChildCount() == 2));
        AppFlow.click(host, grid.getChildAt(0));
        // The test plays the camera app and writes a JPEG to the EXTRA_OUTPUT Uri the picker asked
        // for.
        IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        try (OutputStream out = picker.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(new File(picker.getCacheDir(), "shot.jpg"), Color.GREEN));
        }
        // Saving state and building a new PictureActivity from it with the same intent plays the
        // system recreating the picker while the camera is open; the result then goes to the new
        // instance, not to the one that started the camera.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(picker, state);
        PictureActivity again = Robolectric.buildActivity(PictureActivity.class, picker.getIntent()).setup(state).get();
        // A null data intent, as when the camera writes to EXTRA_OUTPUT; the new picker must still
        // return RESULT_OK with a path to an existing file under the extra named PictureActivity.
        shadowOf(again).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(new File(shadowOf(again).getResultIntent().getStringExtra("PictureActivity")).isFile());
    }

    @Test
    public void j35ReceivedPictureAndVideoOpenInTheInspector() throws Exception {
        host = AppFlow.start();
        ChattingActivity chat = member(host);
        try (SecondClient other = new SecondClient(1003, "Member3", "pass1003", 101)) {
            // A 64 by 48 JPEG uploaded by the second client and announced with the same field
            // order the app used in j30: 3, byte count, 0, 0, 1, name, token.
            File file = new File(chat.getCacheDir(), "sunset.jpeg");
            byte[] data = jpeg(file, Color.YELLOW);
            String token = upload(file, AppFlow.warrant(1003, "Member3"));
            other.send(new Body().i(3).i(data.length).i(0).i(0).i(1).s("sunset.jpeg").s(token).frame(146, other.seq, 0));
            ListView list = chatList(chat);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(list).contains("K (1)")));
            AppFlow.click(host, lastRow(list).findViewById(R.id.image_content));
            Dialog inspector = ShadowDialog.getLatestDialog();
            assertTrue(host.runUntil(AppFlow.WAIT, () -> inspector.findViewById(R.id.file_inspect_image) != null));
            ImageView shown = inspector.findViewById(R.id.file_inspect_image);
            // The inspector shows the downloaded bitmap with its 64-pixel width.
            assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
            inspector.dismiss();

            // A 2048-byte clip of zeros announced with a leading 5 instead of 3, whose row opens
            // the video player dialog rather than the image inspector.
            File clip = new File(chat.getCacheDir(), "clip.mp4");
            Files.write(clip.toPath(), new byte[2048]);
            token = upload(clip, AppFlow.warrant(1003, "Member3"));
            other.send(new Body().i(5).i(2048).i(3).i(0).i(2).s("clip.mp4").s(token).frame(146, other.seq, 0));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(list).contains("3\"(2)")));
            AppFlow.click(host, lastRow(list).findViewById(R.id.video_content));
            Dialog player = ShadowDialog.getLatestDialog();
            assertTrue(host.runUntil(AppFlow.WAIT, () -> player.findViewById(R.id.file_inspect_video) != null));

            // The video's row reused for a video that never came: a tap opens nothing.
            int n = list.getAdapter().getCount();
            other.send(new Body().i(5).i(10).i(3).i(0).i(3).s("gone.mp4").s("00000000").frame(146, other.seq, 0));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> list.getAdapter().getCount() > n));
            // Row n-1 is the clip's view; passing it as convertView for position n rebinds that
            // same view to the new video, and a tap on it must not be handled (performClick
            // returns false).
            View video = list.getAdapter().getView(n - 1, null, list);
            list.getAdapter().getView(n, video, list);
            assertFalse(video.findViewById(R.id.video_content).performClick());
        }
    }

    /**
     * The retry icon of a received picture or video whose download failed fetches it again, also
     * after the list is redrawn; a cancelled upload sends nothing, and its retry icon uploads it
     * again and the file message goes out.
     */
    @Test
    public void failedAndCancelledTransfersAreRetried() throws Exception {
        host = AppFlow.start();
        ChattingActivity chat = member(host);
        try (SecondClient other = new SecondClient(1003, "Member3", "pass1003", 101)) {
            // A picture whose download ends in 404 (asserted below), so its row shows the error
            // icon.
            other.send(new Body().i(3).i(10).i(0).i(0).i(1).s("lost.jpg").s("00000000").frame(146, other.seq, 0));
            ListView list = chatList(chat);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> statusIcon(list) == R.drawable.file_msg_error_btn));
            // Tapping the error icon starts the download again: the message is transferring at
            // once, then ends at 404 again.
            assertTrue(lastRow(list).findViewById(R.id.file_status).performClick());
            // getMessage(0) is read once and polled below as messages arrive, so it is the same
            // list the chat keeps adding to.
            List<Message> messages = ManagerProxy.getManager(IMessageManager.class).getMessage(0);
            assertEquals(Message.HTTP_STATUS_CODE_TRRANSFERRING, messages.get(messages.size() - 1).getHttpStatusCode());
            assertTrue(host.runUntil(AppFlow.WAIT, () -> messages.get(messages.size() - 1).getHttpStatusCode() == 404));

            // Redrawn after a new text, the failed picture and a failed video still retry.
            int count = messages.size();
            other.send(new Body().i(5).i(2048).i(3).i(0).i(2).s("gone.mp4").s("00000000").frame(146, other.seq, 0));
            other.send(new Body().s("news").frame(104, other.seq, 0));
            // Two more messages arrive: the failed video at index count and the text after it; the
            // picture that failed before sits at count-1.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> messages.size() == count + 2
                    && messages.get(count).getHttpStatusCode() == 404));
            // Each row is built fresh through row(), so the retry is checked on rows rebound after
            // the new text, not on the view that first showed the error.
            for (Message failed : new Message[] {messages.get(count - 1), messages.get(count)}) {
                ImageView retry = row(list, failed).findViewById(R.id.file_status);
                assertEquals(R.drawable.file_msg_error_btn, shadowOf(retry.getDrawable()).getCreatedFromResId());
                // Checked before the looper runs, which may already deliver the stand-in's 404.
                assertTrue(retry.performClick());
                assertEquals(Message.HTTP_STATUS_CODE_TRRANSFERRING, failed.getHttpStatusCode());
                assertTrue(host.runUntil(AppFlow.WAIT, () -> failed.getHttpStatusCode() == 404));
            }
            // Its sender gone, a failed picture still retries.
            SecondClient gone = new SecondClient(0, "Gone32", null, 101);
            gone.send(new Body().i(3).i(10).i(0).i(0).i(1).s("x.jpg").s("00000000").frame(146, gone.seq, 0));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> messages.get(messages.size() - 1).getFromUid() == gone.seq
                    && messages.get(messages.size() - 1).getHttpStatusCode() == 404));
            Message picture = messages.get(messages.size() - 1);
            gone.close();
            assertTrue(host.runUntil(AppFlow.WAIT, () -> ManagerProxy.getManager(IUserManager.class).getUserMsg(gone.seq) == null));
            AppFlow.click(host, row(list, picture).findViewById(R.id.file_status));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> picture.getHttpStatusCode() == 404));

            // A new camera upload, again with request code 1; the test then cancels and retries
            // it.
            takePicture(host, chat, 1);
            // Laid out at once, before the main looper could deliver the upload's answer.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            // Measuring and laying out right away puts the new row on screen before its upload can
            // finish, so status is the new message's icon.
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View status = lastRow(list).findViewById(R.id.file_status);
            // The first tap cancels the upload: the error icon shows at once and is still there
            // 500 ms later, so the upload did not finish in that time.
            AppFlow.click(host, status);
            assertEquals(R.drawable.file_msg_error_btn, statusIcon(list));
            host.runFor(500);
            assertEquals(R.drawable.file_msg_error_btn, statusIcon(list));
            // The second tap uploads again, the message reaches status 200 and the file message is
            // sent.
            AppFlow.click(host, status);
            Message mine = messages.get(messages.size() - 1);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> mine.getHttpStatusCode() == 200));
            // The row as the list draws it now (the list may have scrolled the tapped view away).
            assertTrue(Host.texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).contains("K (1)"));
            // The first 146 frame the second client receives is this retried one, because the
            // cancelled upload sent none; its first field is 3.
            assertEquals(3, other.await(146, f -> true).i());
        }
    }

    /** Past ten transfers the rest wait, two of one address counting as two; a waiting one cancelled never goes out. */
    @Test
    public void transfersPastTenWaitAndACancelledWaitingOneNeverGoesOut() throws Exception {
        // StandIns.start and a Host(false) are used without the app flow, and this Host is a
        // local, so the field stays null and logOut does nothing.
        StandIns.start();
        Host host = new Host(false);
        HttpManager.init(RuntimeEnvironment.getApplication());
        // requestMap is static, which is why it is read with get(null).
        Field running = HttpManager.class.getDeclaredField("requestMap");
        running.setAccessible(true);
        // Transfers an earlier test left running have lost their answers.
        ((Map<?, ?>) running.get(null)).clear();
        // An array cell so the anonymous handler can change it; each success or failure adds one,
        // so done counts finished requests whatever their result.
        int[] done = {0};
        AsyncHttpRequestHandler count = new AsyncHttpRequestHandler() {
            public void onSuccess(AsyncHttpRequest request) {
                done[0]++;
            }

            public void onFailure(AsyncHttpRequest request, Throwable e) {
                done[0]++;
            }
        };
        // Twelve GETs on FILES + 1, 1, 2, ..., 11: Math.max turns i = 0 and i = 1 both into 1, so
        // two requests share one address and still take two of the ten slots.
        AsyncHttpRequest[] requests = new AsyncHttpRequest[12];
        for (int i = 0; i < 12; i++) {
            requests[i] = HttpManager.get(FILES + Math.max(i, 1), count);
        }
        // The eleventh request (index 10) waits instead of loading because ten are already
        // running.
        assertFalse(requests[10].isLoading());
        // Index 12 is cancelled while waiting; only eleven callbacks then come, and it never gets
        // a status code, so it stays 0.
        HttpManager.cancel(requests[11]);
        assertFalse(requests[11].isLoading());
        assertTrue(host.runUntil(AppFlow.WAIT, () -> done[0] == 11));
        assertEquals(0, requests[11].getStatusCode());
    }

    @After
    public void logOut() {
        // Robolectric keeps the app's singletons (login, socket) and the gallery rows from one test to the next.
        MediaStoreStandIn.rows.clear();
        // Only tests that logged in through the field log out; runFor gives the logout time before
        // the next test starts.
        if (host != null) {
            ManagerProxy.getManager(ILoginManager.class).logout(null);
            host.runFor(500);
        }
    }

    /**
     * Member 1002 with its password; the member tests enter Main Hall through this.
     */
    private static ChattingActivity member(Host host) throws Exception {
        return enter(host, 1002, "Member2", "pass1002");
    }

    /** The user in Main Hall, on a device with storage, once the room's users arrived. */
    private static ChattingActivity enter(Host host, int uid, String nick, String password) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChattingActivity chat = AppFlow.enterRoom(host, AppFlow.toRoomList(host, uid, nick, password), "Main Hall");
        // Waits until the user manager knows the user at the sequence getSequenceInRoom reports,
        // that is, until the room's users have arrived.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> ManagerProxy.getManager(IUserManager.class)
                .getUserMsg(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom()) != null));
        return chat;
    }

    /** More, Upload Pic, From Camera; the test plays the camera app, which writes EXTRA_OUTPUT. */
    private static byte[] takePicture(Host host, ChattingActivity chat, int requestCode) throws Exception {
        AppFlow.click(host, chat.findViewById(R.id.realtabcontent).findViewById(R.id.more_button));
        tap(host, "Upload Pic");
        tap(host, "From Camera");
        // The chat starts the camera for a result; the action, request code and output Uri are
        // checked before the test writes the photo.
        IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(requestCode, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull("EXTRA_OUTPUT", output);
        // Below target 30 Android has the media store scan the file:// output into a content Uri.
        assertEquals("content", output.getScheme());
        File shot = new File(chat.getCacheDir(), "shot.jpg");
        byte[] photo = jpeg(shot, Color.GREEN);
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // receiveResult finds the request started with this intent and calls the chat's
        // onActivityResult with its request code, RESULT_OK and no data.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return photo;
    }

    private static ListView chatList(ChattingActivity chat) {
        return chat.findViewById(R.id.chatting_content);
    }

    /**
     * The last child currently laid out, which is the newest message only while the list shows its
     * end.
     */
    private static View lastRow(ListView list) {
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** The row of message as the list draws it now. */
    private static View row(ListView list, Message message) {
        // Items are matched by identity; getView(i, null, list) builds a fresh view with the row's
        // current binding, even for a row scrolled off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == message) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + message);
    }

    /**
     * 0 when the list has no rows or the last row has no status icon; otherwise the drawable
     * resource the icon was created from.
     */
    private static int statusIcon(ListView list) {
        if (list.getChildCount() == 0) {
            return 0;
        }
        ImageView status = lastRow(list).findViewById(R.id.file_status);
        return status == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** The view that shows text in the topmost window (popups and dialogs too) showing it. */
    private static View shown(String text) {
        // Every window root is searched and a later match replaces an earlier one, so the last
        // window listed that shows the text wins, which is taken as the topmost.
        View view = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View found = find(windows.getRootView(name), text);
            view = found != null ? found : view;
        }
        return view;
    }

    /** Taps the menu item, list entry or view that shows text. */
    private static void tap(Host host, String text) {
        View view = shown(text);
        if (view == null) {
            fail("nothing shows " + text);
        }
        // A row with an iv_indicator next to the text is tapped on the indicator.
        View indicator = ((View) view.getParent()).findViewById(R.id.iv_indicator);
        if (indicator != null) {
            AppFlow.click(host, indicator);
            return;
        }
        // Otherwise the parents are climbed; an item inside a ListView is clicked with
        // performItemClick so the list's item click listener runs, and the host steps once
        // afterwards.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof ListView) {
                ListView list = (ListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                host.step();
                return;
            }
        }
        // Neither an indicator nor a list: the view itself is clicked.
        AppFlow.click(host, view);
    }

    private static View find(View view, String text) {
        // Views that are not VISIBLE are skipped with everything under them, so hidden menus and
        // rows never match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Text is trimmed before the exact comparison; the search is depth-first and the first
        // match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] jpeg(File file, int color) throws Exception {
        // A 64 by 48 bitmap filled with color, saved as PNG for a .png name and as JPEG at quality
        // 90 otherwise; the bytes returned are those actually written to the file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** A picture on the device's storage, listed by the device's media store. */
    private static File gallery(String bucket, String name, int color) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), bucket + "/" + name);
        jpeg(file, color);
        // The provider is registered when the first row of a test is added, since logOut clears
        // the rows after each test.
        if (MediaStoreStandIn.rows.isEmpty()) {
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }
        ContentValues row = new ContentValues();
        // _ID counts up from 1; BUCKET_ID is the bucket name's hashCode, so one name always gives
        // one bucket; DATE_MODIFIED is in seconds.
        row.put(MediaStore.Images.Media._ID, MediaStoreStandIn.rows.size() + 1);
        row.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.SIZE, file.length());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** The other client's upload: multipart POST with its warrant, answered with the file's token. */
    private static String upload(File file, String warrant) throws Exception {
        // Two form parts, sCredential with the warrant and then sFiledata with the file's bytes,
        // closed by the boundary followed by two dashes.
        String boundary = "b0undary";
        HttpURLConnection connection = (HttpURLConnection) new URL(FILES + "upload.asp").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"sCredential\"\r\n\r\n" + warrant
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"sFiledata\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(file.toPath()));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
        String reply = new String(read(connection), StandardCharsets.UTF_8);
        // The token is the text between <URL> and </URL> in the reply; 5 is the length of <URL>.
        return reply.substring(reply.indexOf("<URL>") + 5, reply.indexOf("</URL>"));
    }

    /** The other client's download of a token, as Message.downloadFile asks for it. */
    private static byte[] download(String token, String warrant) throws Exception {
        // Only the warrant is URL-encoded and the token goes in as is; iUgid is always 1002,
        // whatever warrant is passed.
        return read((HttpURLConnection) new URL(FILES + "download.asp?iUgid=1002&sURL=" + token
                + "&sCredential=" + java.net.URLEncoder.encode(warrant, "UTF-8")).openConnection());
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
