/*
 * Drives the chat screen's video features against a second client: each test starts the app with
 * AppFlow, enters the room, and uses a SecondClient as the other end, either checking the frames
 * it receives or feeding it frames to send. Camera tests first call cameras() so Robolectric
 * reports two cameras and a 320x240 profile, then surfaceChanged to give the preview a size before
 * frames flow. picture, sendFrame and receiveFrame build, split and join encoded frames in
 * 500-byte packets, while flat, assertFlat and plane check that decoded or rendered Y, U and V
 * planes hold one value. Private fields of the video manager, the activity and its renderer are
 * read by reflection through field.
 */
package com.torretor.bmgeneral.chat;

import static org.junit.Assert.assertArrayEquals;
import static com.torretor.ChatScreen.enter;
import static com.torretor.ChatScreen.label;
import static com.torretor.ChatScreen.link;
import static com.torretor.ChatScreen.moreItem;
import static com.torretor.ChatScreen.mySeq;
import static com.torretor.ChatScreen.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import com.torretor.AppFlow;
import com.torretor.SecondClient;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.video.IVideoManager;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.camera.CameraSurfaceView;
import com.torretor.videowrapper.VideoCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import stubs.Host;
import stubs.chat.ChatCodec;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * Video jobs from the chat screen (J29 camera, J32 video file, J43 watching a webcam) with
 * Robolectric's camera and media recorder, and a second client as the other user. The OpenGL
 * renderer has no stand-in: the webcam is followed up to GLFrameRenderer.update.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** A flat picture's Y, U and V values. */
    private static final int Y = 180, U = 150, V = 100;

    @Test
    public void cameraJ29() throws Exception {
        cameras();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient other = new SecondClient(0, "Watcher", null, 101)) {
            // Read once the room is entered; the frames below are matched against this sequence
            // number.
            int me = mySeq();
            AppFlow.click(host, moreItem(host, chat, "Camera On"));
            // Waits for the frame the other client gets after Camera On; after Camera Off the same
            // frame type is awaited, but with p2 2 instead of 3.
            other.await(131, f -> f.p1 == me && f.p2 == 3);
            CameraSurfaceView preview = chat.findViewById(R.id.camera_preview);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> preview.getVisibility() == View.VISIBLE));
            assertEquals("Camera Off", label(moreItem(host, chat, "Camera Off")));
            // Gives the preview the 320x240 size that cameras() registered as QUALITY_HIGH.
            surfaceChanged(preview);

            // The other user asks for this user's video; the 145 reply carries width and then
            // height as the first two ints of its body, read in that order below.
            other.send(ChatCodec.frame(139, me, 1));
            Frame format = other.await(145, f -> f.p1 == me);
            int width = format.i(), height = format.i();
            // The camera is read from the video manager's private field and fed one flat frame of
            // the announced size through its preview callback, so the manager encodes and sends
            // it.
            Camera camera = (Camera) field(ManagerProxy.getManager(IVideoManager.class), "camera");
            ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(picture(width, height));
            byte[] frame = receiveFrame(other, me);
            // More than 500 bytes means the frame went out in at least two packets, so
            // receiveFrame's joining by offset is exercised.
            assertTrue("longer than one packet", frame.length > 500);
            // The Y plane is full size and U and V are a quarter each; for 240 by 320 that is
            // 76800, 19200 and 19200 bytes.
            byte[][] planes = {new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
            assertEquals(0, VideoCodec.video_codec_decode(frame, frame.length, planes[0], planes[1], planes[2], 0));
            assertFlat(planes);

            AppFlow.click(host, moreItem(host, chat, "Camera Off"));
            other.await(131, f -> f.p1 == me && f.p2 == 2);
            // Both the view and the camera's shadow must show the camera stopped before the test
            // ends.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> preview.getVisibility() == View.GONE && !camera(camera).isPreviewing()));
        }
    }

    @Test
    public void videoFileJ32() throws Exception {
        cameras();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient other = new SecondClient(0, "Viewer", null, 101)) {
            IVideoManager videos = ManagerProxy.getManager(IVideoManager.class);
            AppFlow.click(host, moreItem(host, chat, "Upload Video"));
            CameraSurfaceView preview = chat.findViewById(R.id.camera_preview);
            assertEquals(View.VISIBLE, preview.getVisibility());
            surfaceChanged(preview);
            // The recorder is read from the manager on each poll, since it may still be null when
            // the loop starts.
            assertTrue("recording", host.runUntil(AppFlow.WAIT, () -> recorder(videos) != null
                    && recorder(videos).getState() == ShadowMediaRecorder.STATE_RECORDING));
            byte[] video = "the camera's mp4".getBytes();
            // Puts known bytes in the file the recorder was told to write, so the upload can be
            // checked byte for byte.
            Files.write(Paths.get(recorder(videos).getOutputPath()), video);

            // The second tap on the same entry ends the recording, and the 146 frame below
            // announces the upload.
            AppFlow.click(host, moreItem(host, chat, "Upload Video"));
            Frame file = other.await(146, f -> f.p1 == mySeq());
            // The 146 body is read field by field: 5 first, then the byte length, three ints this
            // test does not check, then the stored name.
            assertEquals("video", 5, file.i());
            assertEquals(video.length, file.i());
            file.i();
            file.i();
            file.i();
            assertTrue(file.s().endsWith(".mp4"));
            // Downloads the stored file as the viewer, using a credential from AppFlow.warrant,
            // and compares it with what was written.
            try (InputStream in = new URL("http://www.sample.example/public/download.asp?iUgid=0&sURL=" + file.s()
                    + "&sCredential=" + AppFlow.warrant(0, "Viewer")).openStream()) {
                assertArrayEquals(video, in.readAllBytes());
            }
            assertEquals(View.GONE, preview.getVisibility());
        }
    }

    /** Upload Video tapped off before its recorder started: the late task leaves no recorder. */
    @Test
    public void videoFileStoppedAtOnce() throws Exception {
        cameras();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are queued instead of run, so the second tap lands before the
        // recorder's task starts; running them afterwards checks that the late task leaves no
        // recorder behind.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        AppFlow.click(host, moreItem(host, chat, "Upload Video"));
        surfaceChanged(chat.findViewById(R.id.camera_preview));
        AppFlow.click(host, moreItem(host, chat, "Upload Video"));
        tasks.forEach(Runnable::run);
        assertEquals(null, recorder(ManagerProxy.getManager(IVideoManager.class)));
    }

    @Test
    public void watchWebcamJ43() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient cam = new SecondClient(0, "Cam", null, 101)) {
            int me = mySeq();
            // The 3 sent here is the state that openPm waits for in getSupportVideoState before
            // the webcam button is used.
            cam.send(ChatCodec.frame(131, cam.seq, 3));
            View button = openPm(host, chat, cam.seq);
            AppFlow.click(host, button);
            // Tapping the button sends a 140 with p2 1 from me; tapping the video view later sends
            // p2 0.
            cam.await(140, f -> f.p1 == me && f.p2 == 1);
            // Body ints 240 and 320 give the size that the encoded frames below are made with.
            cam.send(new Body().i(240).i(320).frame(145, cam.seq, me));
            View video = chat.findViewById(R.id.gl_video);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> video.isShown()));

            byte[] frame = VideoCodec.video_codec_encode(picture(240, 320), 240, 320, 1);
            assertTrue("longer than one packet", frame.length > 500);
            // The decoder takes a frame when the next one begins.
            sendFrame(cam, frame);
            sendFrame(cam, frame);
            // Renderer fields are read by reflection; plane gives an empty array while a buffer is
            // null, and flat is false for empty arrays, so polling waits until all three planes
            // are filled.
            Object renderer = field(chat, "glRenderer");
            assertTrue("rendered", host.runUntil(AppFlow.WAIT, () -> flat(plane(renderer, "yPlane"), Y)
                    && flat(plane(renderer, "uPlane"), U) && flat(plane(renderer, "vPlane"), V)));

            AppFlow.click(host, video);
            cam.await(140, f -> f.p1 == me && f.p2 == 0);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> video.getVisibility() == View.GONE));
        }
    }

    /** In a room without public video (|NPV|) a request text goes out; its link grants it. */
    @Test
    public void webcamApprovalJ43() throws Exception {
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient op = new SecondClient(1001, "Operator", "op1001", 101)) {
            int me = mySeq();
            try {
                // The text carrying |NPV| is what makes noPublicVideo true below; the finally
                // block sends a text without it.
                op.send(new Body().i(op.seq).s("#|NPV|#Cams on request").frame(112, 7, 0));
                op.send(ChatCodec.frame(131, op.seq, 3));
                assertTrue(host.runUntil(AppFlow.WAIT, () -> ManagerProxy.getManager(IChatRoomManager.class)
                        .getCurrentChatRoom().noPublicVideo()));
                View button = openPm(host, chat, op.seq);
                AppFlow.click(host, button);
                // With the room marked, the first tap sends a private request text, and only the
                // tap after consent sends the 140.
                op.await(105, f -> f.p1 == me && f.s().equals("Please open your camera for me."));

                // The request echoed back to me brings up the prompt with its accept link.
                op.send(new Body().s("Please open your camera for me.").frame(105, op.seq, me));
                assertTrue(host.runUntil(AppFlow.WAIT, () -> link(chat, "Yes, I accept.") != null));
                assertTrue(Host.texts(chat.getWindow().getDecorView()).contains("Can I access your webcam?"));
                host.runFor(1000);
                // The accept link's handler is called directly, with the webcam button passed as
                // its view.
                link(chat, "Yes, I accept.").onClick(button);
                op.await(105, f -> f.p1 == me && f.s().equals("My camera is open for you."));

                op.send(new Body().s("My camera is open for you.").frame(105, op.seq, me));
                assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(chat.getWindow().getDecorView())
                        .contains("I agree to open webcam to you.")));
                // Once the consent text is shown, the same button sends the video request.
                AppFlow.click(host, button);
                op.await(140, f -> f.p1 == me && f.p2 == 1);
            } finally {
                // Sent whatever happens above, so the room text without |NPV| is restored for
                // later tests.
                op.send(new Body().i(op.seq).s("Welcome to the Main Hall").frame(112, 7, 0));
            }
        }
    }

    // ---- the device and the other user ----------------------------------------------------------

    /** A back camera 0 and a front camera 1; QUALITY_HIGH is 320x240. */
    private static void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Camera id 0 gets a QUALITY_HIGH profile of 320 by 240 at 30 fps, MPEG-4 with H.264 video
        // and AAC audio.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /** The preview surface gets its size: callbacks run in the order added, the view's own first. */
    private static void surfaceChanged(CameraSurfaceView view) {
        ShadowSurfaceView surface = Shadow.extract(view);
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(surface.getFakeSurfaceHolder().getCallbacks());
        // The comparator on c != view sorts false before true, which puts the view's own callback
        // first; List.sort is stable, so the others keep their added order.
        callbacks.sort(Comparator.comparing(c -> c != view));
        for (SurfaceHolder.Callback c : callbacks) {
            c.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, 320, 240);
        }
    }

    private static ShadowCamera camera(Camera camera) {
        return Shadow.extract(camera);
    }

    private static ShadowMediaRecorder recorder(IVideoManager videos) {
        try {
            // Null while the manager holds no recorder; a reflection failure becomes an
            // AssertionError, so the method can be called from the polling lambdas.
            Object recorder = field(videos, "mediaRecorder");
            return recorder == null ? null : Shadow.extract(recorder);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A flat NV21 camera frame as VideoManager encodes it: it passes the portrait size (width =
     * the frame's height), so the landscape frame is height pixels wide and width high.
     */
    private static byte[] picture(int width, int height) {
        // NV21 holds a full-size Y plane followed by interleaved chroma, one pair per 2x2 block;
        // for 240 by 320 that is 76800 Y bytes plus 38400 chroma bytes, 115200 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) Y);
        // Starting at width*height and stepping by two, V goes first and U second, as NV21 orders
        // them.
        for (int i = width * height; i < nv21.length; i += 2) {
            nv21[i] = (byte) V;
            nv21[i + 1] = (byte) U;
        }
        return nv21;
    }

    /** Sends a frame in 500-byte 134 packets: the first with the frame size, the others with their offset. */
    private static void sendFrame(SecondClient from, byte[] frame) throws Exception {
        for (int offset = 0; offset < frame.length; offset += 500) {
            byte[] part = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + 500));
            // The top bit marks the first packet, bits 12 to 30 hold the frame size or the offset,
            // and the low 12 bits hold the part length; a 1200-byte frame goes out as
            // 0x80000000|1200<<12|500, then 500<<12|500, then 1000<<12|200. Sizes and offsets must
            // stay below 2^19, and parts below 4096, for the fields not to overlap.
            int info = (offset == 0 ? 0x80000000 | frame.length << 12 : offset << 12) | part.length;
            from.send(new Body().raw(part).frame(134, from.seq, info));
        }
    }

    /** Puts together the next frame from's 134 packets, as the receiver does. */
    private static byte[] receiveFrame(SecondClient to, int from) throws Exception {
        // Only the first packet has the top bit set, so p2 < 0 picks it out; the size is (p2 &
        // 0x7fffffff) >>> 12, which is 1200 in the sendFrame example.
        Frame first = to.await(134, f -> f.p1 == from && f.p2 < 0);
        byte[] frame = new byte[(first.p2 & 0x7fffffff) >>> 12];
        byte[] part = first.rest();
        System.arraycopy(part, 0, frame, 0, part.length);
        // Each later part is copied at the offset taken from its own p2, so arrival order does not
        // matter; the loop ends once the counted bytes reach the size.
        for (int got = part.length; got < frame.length; got += part.length) {
            Frame next = to.await(134, f -> f.p1 == from);
            part = next.rest();
            System.arraycopy(part, 0, frame, (next.p2 & 0x7fffffff) >>> 12, part.length);
        }
        return frame;
    }

    private static void assertFlat(byte[][] planes) {
        assertTrue("Y", flat(planes[0], Y));
        assertTrue("U", flat(planes[1], U));
        assertTrue("V", flat(planes[2], V));
    }

    private static boolean flat(byte[] plane, int value) {
        for (byte b : plane) {
            if ((b & 0xff) != value) {
                return false;
            }
        }
        // An empty plane does not count as flat, so a missing or unfilled buffer fails the check.
        return plane.length > 0;
    }

    private static byte[] plane(Object renderer, String name) {
        try {
            ByteBuffer buffer = (ByteBuffer) field(renderer, name);
            // A null buffer reads as empty instead of failing, so polling can wait for the
            // renderer to create it.
            return buffer == null ? new byte[0] : buffer.array();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's runtime class, not its superclasses, so the
        // field must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // ---- the chat screen ------------------------------------------------------------------------

    /** The PM tab's conversation with user seq; returns its webcam button once it is enabled. */
    private static View openPm(Host host, ChattingActivity chat, int seq) {
        AppFlow.click(host, chat.findViewById(R.id.tab_pm));
        // Waits until the user is in the PM list with video state 3, which the 131 frame sent by
        // each caller sets.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> position(seq) >= 0
                && ManagerProxy.getManager(IUserManager.class).getUserMsg(seq).getSupportVideoState() == 3));
        ListView users = chat.findViewById(R.id.pm_user_list);
        // Clicks the row with a null view and its position as the id; step then runs the queued
        // work so the conversation and its button exist.
        users.performItemClick(null, position(seq), position(seq));
        host.step();
        View button = chat.findViewById(R.id.freevideo_btn);
        assertTrue(button.isShown() && button.isEnabled());
        return button;
    }
}
