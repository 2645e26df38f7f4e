/*
 * Drives the chat screen's voice features end to end under Robolectric. A fake microphone feeds a
 * 500 Hz tone, a speaker listener collects every AudioTrack write, and a SecondClient plays the
 * other user by exchanging frames and files with the test server. Each test starts the app with
 * AppFlow.start and enters the chat with ChatScreen.enter. It then acts through menu items and
 * touch events and waits with host.runUntil for the app's reaction. microphone() and speaker() are
 * installed before the app starts recording or playing, and loud() is the common yardstick for
 * real sound.
 */
package com.torretor.bmgeneral.chat;

import static com.torretor.ChatScreen.enter;
import static com.torretor.ChatScreen.label;
import static com.torretor.ChatScreen.link;
import static com.torretor.ChatScreen.moreItem;
import static com.torretor.ChatScreen.mySeq;
import static com.torretor.ChatScreen.position;
import static com.torretor.ChatScreen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torretor.AppFlow;
import com.torretor.SecondClient;
import com.torretor.audiowrapper.AudioCodec;
import com.torretor.audiowrapper.AudioData;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.manager.voice.AudioPlayer;
import com.torretor.bmcore.manager.voice.AudioRecorder;
import com.torretor.bmcore.manager.voice.IVoiceManager;
import com.torretor.bmgeneral.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Host;
import stubs.chat.ChatCodec;
import stubs.chat.ChatCodec.Body;
import stubs.chat.ChatCodec.Frame;

/**
 * Voice jobs from the chat screen (J28 mic, J31 voice message, J33 local music, J34 playing a voice
 * message) with Robolectric's microphone and speaker, and a second client as the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** One AudioRecorder read: 3840 samples of 8 kHz 16-bit mono, 480 ms. */
    private static final int READ = 7680;

    /** Microphone reads going on now, and the most at once. */
    private static final AtomicInteger[] readers = {new AtomicInteger(), new AtomicInteger()};

    @Test
    public void micJ28() throws Exception {
        // Both device fakes go in before AppFlow.start, so the first recording and the first
        // playback already use them.
        microphone();
        List<byte[]> played = speaker();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient other = new SecondClient(0, "Listener", null, 101)) {
            // Read once before the mic is taken, so the frame filters below compare against this
            // client's own seq.
            int me = mySeq();
            AppFlow.click(host, moreItem(host, chat, "Get Mic"));
            // The other client waits for the first 115 frame whose P1 is this client's seq; its
            // remaining bytes are the coded audio of one microphone read.
            byte[] coded = other.await(115, f -> f.p1 == me).rest();
            // One read is 480 ms, which is 16 frames of 30 ms; at 50 coded bytes per frame that
            // gives 16 × 50 = 800 bytes.
            assertEquals("16 coded 30 ms frames per read", 800, coded.length);
            // Decoding the bytes and finding peaks above 2000 shows the tone went through the
            // coder, rather than silence.
            assertTrue(loud(AudioCodec.getInstance().decodeILBCData(coded, coded.length)));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(chat.getWindow().getDecorView()).contains("Member2 is talking")));
            assertEquals("Put Mic", label(moreItem(host, chat, "Put Mic")));

            // The other user sends a 113 and waits for the server to echo it back with its own
            // seq, so the audio sent next arrives after that 113.
            other.send(ChatCodec.frame(113, other.seq, 0));
            other.await(113, f -> f.p1 == other.seq);
            // The same 800 coded bytes are replayed as the other user's 115 frame, so what the app
            // decodes should again be the tone.
            other.send(new Body().raw(coded).frame(115, other.seq, 0));
            assertTrue("the other voice plays", host.runUntil(AppFlow.WAIT, () -> played.stream().anyMatch(VoiceTest::loud)));
            // Player channel 1 plays the other user's voice in this flow; the next 114 from that
            // user must stop it.
            assertTrue(AudioPlayer.getPlayer(1).isPlaying());
            other.send(ChatCodec.frame(114, other.seq, 0));
            assertTrue("its channel stops", host.runUntil(AppFlow.WAIT, () -> !AudioPlayer.getPlayer(1).isPlaying()));

            // Releasing the mic must reach the other client as a 114 with P1 equal to this
            // client's seq, and the recorder must have stopped before the label is checked.
            AppFlow.click(host, moreItem(host, chat, "Put Mic"));
            other.await(114, f -> f.p1 == me);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> !AudioRecorder.getInstance().isRecording()
                    && Host.texts(chat.getWindow().getDecorView()).contains("Member2 released the mic")));
            assertEquals("Get Mic", label(moreItem(host, chat, "Get Mic")));
        }
    }

    @Test
    public void voiceMessageJ31() throws Exception {
        microphone();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient other = new SecondClient(0, "Listener", null, 101)) {
            View audio = moreItem(host, chat, "Upload Audio");
            // touch asserts that the view consumed the event, so a press the item ignores fails
            // here instead of passing silently.
            touch(host, audio, MotionEvent.ACTION_DOWN);
            assertEquals("Hold on to recording...", ShadowToast.getTextOfLatestToast());
            // 1700 ms lets the fake microphone deliver several 480 ms reads, which is long enough
            // for the duration field read below to be at least 1.
            host.runFor(1700);
            touch(host, audio, MotionEvent.ACTION_UP);

            // Each i() or s() advances past one field, in this order: type, a skipped int,
            // duration, two skipped ints, the file name, then the download token.
            Frame file = other.await(146, f -> f.p1 == mySeq());
            assertEquals("voice", 2, file.i());
            file.i();
            assertTrue("duration", file.i() >= 1);
            file.i();
            file.i();
            assertTrue(file.s().endsWith(".voice"));
            // This s() reads the field after the name, which is the token the file was stored
            // under.
            byte[] voice = download(file.s());
            // Only whole 50-byte coded frames may be uploaded; an empty or truncated file fails
            // here.
            assertTrue("whole 50-byte frames only", voice.length > 0 && voice.length % 50 == 0);
            assertTrue(loud(AudioCodec.getInstance().decodeILBCRecordData(voice, voice.length)));

            // Held past the 30-second split, then cancelled: one reader at a time, no split left.
            touch(host, audio, MotionEvent.ACTION_DOWN);
            // Advancing the main looper's clock by 30 s carries the hold past the split point
            // while the button stays down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            host.runFor(1500);
            touch(host, audio, MotionEvent.ACTION_CANCEL);
            // A further 30 s after the cancel gives any scheduled split time to fire; recording
            // must still be off afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertFalse(AudioRecorder.getInstance().isRecording());
            // readers[1] is the highest number of concurrent microphone reads since microphone()
            // reset it; 1 means no two reads overlapped in either recording.
            assertEquals(1, readers[1].get());
        }
    }

    /** Only chat state 0 records: on the mic (1) or in a VPM (2) the item refuses; once the VPM ends it records. */
    @Test
    public void recordingRefusedOnMicOrInVpm() throws Exception {
        microphone();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient other = new SecondClient(0, "Caller", null, 101)) {
            int me = mySeq();
            AppFlow.click(host, moreItem(host, chat, "Get Mic"));
            // Recording has to be under way before the Upload Audio press, so that the refusal is
            // tested while this client is on the mic.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> AudioRecorder.getInstance().isRecording()));
            touch(host, moreItem(host, chat, "Upload Audio"), MotionEvent.ACTION_DOWN);
            assertEquals("Cannot record now.", ShadowToast.getTextOfLatestToast());
            // The matching UP must not stop the mic recording that is already running.
            touch(host, moreItem(host, chat, "Upload Audio"), MotionEvent.ACTION_UP);
            assertTrue("still on the mic", AudioRecorder.getInstance().isRecording());
            AppFlow.click(host, moreItem(host, chat, "Put Mic"));
            other.await(114, f -> f.p1 == me);

            // A 116 from the other user addressed to this client (P3 = me); the accept link for it
            // shows up in the PM thread opened next.
            other.send(new Body().s("Can you Voice PM with me?").frame(116, other.seq, me));
            AppFlow.click(host, chat.findViewById(R.id.more_button));
            AppFlow.click(host, chat.findViewById(R.id.tab_pm));
            ListView users = chat.findViewById(R.id.pm_user_list);
            int position = position(other.seq);
            // ChatScreen.position gives the other user's row in the PM list, and clicking that row
            // opens the thread with the link.
            users.performItemClick(users.getAdapter().getView(position, null, users), position, position);
            assertTrue(host.runUntil(AppFlow.WAIT, () -> link(chat, "Yes, I will.") != null));
            ClickableSpan accept = link(chat, "Yes, I will.");
            // The span is invoked directly on the message view; the app must then send a 117 whose
            // P2 is the other user.
            accept.onClick(chat.findViewById(R.id.msg_content));
            other.await(117, f -> f.p2 == other.seq);
            // Waiting on the user manager's chat state ensures the VPM is in effect before
            // recording is tried.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> ManagerProxy.getManager(IUserManager.class).getMe().getChatState() == 2));

            AppFlow.click(host, chat.findViewById(R.id.tab_chat));
            // Cleared so the earlier "Cannot record now." toast cannot satisfy the next assertion.
            ShadowToast.reset();
            touch(host, moreItem(host, chat, "Upload Audio"), MotionEvent.ACTION_DOWN);
            assertEquals("Cannot record now.", ShadowToast.getTextOfLatestToast());
            touch(host, moreItem(host, chat, "Upload Audio"), MotionEvent.ACTION_UP);
            assertTrue("still talking", AudioRecorder.getInstance().isRecording());
            // The partner ends it: one 118 with P1 the partner.
            other.send(ChatCodec.frame(118, other.seq, 0));
            // The VPM counts as over only once the recorder has stopped and player channel 4 is
            // silent; only then is recording tried again.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> !AudioRecorder.getInstance().isRecording()
                    && !AudioPlayer.getPlayer(4).isPlaying()));
            // The partner's chat state back at 0 is the condition that the next press relies on.
            assertEquals(0, ManagerProxy.getManager(IUserManager.class).getUserMsg(other.seq).getChatState());
            touch(host, moreItem(host, chat, "Upload Audio"), MotionEvent.ACTION_DOWN);
            assertEquals("records again", "Hold on to recording...", ShadowToast.getTextOfLatestToast());
            touch(host, moreItem(host, chat, "Upload Audio"), MotionEvent.ACTION_UP);
        }
    }

    @Test
    public void localMusicJ33() throws Exception {
        List<byte[]> played = speaker();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        // The song: 2 s of 8 kHz mono; the device's "audio/mpeg" decoder hands its bytes on as PCM.
        Uri song = Uri.parse("content://media/external/audio/media/7");
        // The format and the track registered for the song's DataSource make MediaExtractor find
        // one audio/mpeg track whose content is tone(16000).
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 8000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song, null), format, tone(16000));
        // The fake decoder copies each input buffer to its output unchanged, so the PCM that
        // reaches the speaker is the tone itself; both buffers are 4096 bytes.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        AppFlow.click(host, chat.findViewById(R.id.btn_music));
        // The newest outside intent is the chooser, and the intent it wraps must ask for
        // audio/mpeg.
        Intent chooser = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals("audio/mpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // receiveResult hands the song's Uri back to the chat activity as a successful pick.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(song));
        // Playback is detected through loud 8000-byte writes, so silent or differently sized
        // writes don't count.
        assertTrue("the song plays", host.runUntil(AppFlow.WAIT, () -> played.stream().anyMatch(p -> p.length == 8000 && loud(p))));
        // isPlayingLocalMusic turning false shows that playback stops by itself once the track is
        // used up.
        assertTrue("and ends", host.runUntil(AppFlow.WAIT, () -> !ManagerProxy.getManager(IVoiceManager.class).isPlayingLocalMusic()));
    }

    @Test
    public void playVoiceMessageJ34() throws Exception {
        List<byte[]> played = speaker();
        Host host = AppFlow.start();
        ChattingActivity chat = enter(host);
        try (SecondClient other = new SecondClient(0, "Sender", null, 101)) {
            // One microphone read's worth of tone (7680 bytes) is coded, uploaded and announced,
            // so playback should produce a loud write of that same length.
            byte[] pcm = tone(READ);
            AudioData coded = AudioCodec.getInstance().encodeILBCData(new AudioData(pcm, pcm.length));
            // Only the first getSize() bytes of the coded buffer are uploaded.
            String token = upload(Arrays.copyOf(coded.getRealData(), coded.getSize()));
            // Fields in the order voiceMessageJ31 reads them back: type 2, the coded byte count,
            // duration, two more ints, the file name, then the token.
            other.send(new Body().i(2).i(coded.getSize()).i(1).i(0).i(1).s("hello.voice").s(token).frame(146, other.seq, 0));

            // Polling speakerIcon means the click below happens only after the icon has become
            // clickable.
            assertTrue("downloaded", host.runUntil(AppFlow.WAIT, () -> speakerIcon(chat) != null));
            AppFlow.click(host, speakerIcon(chat));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> played.stream().anyMatch(p -> p.length == READ && loud(p))));

            // Its row reused for a voice that never came: the speaker plays nothing.
            ListView list = chat.findViewById(R.id.chatting_content);
            // The row count is taken before the second message, so that the new row shows up as
            // the count growing.
            int n = list.getAdapter().getCount();
            other.send(new Body().i(2).i(10).i(1).i(0).i(2).s("lost.voice").s("00000000").frame(146, other.seq, 0));
            assertTrue(host.runUntil(AppFlow.WAIT, () -> list.getAdapter().getCount() > n));
            // Row n-1 is the existing voice row; passing it as convertView for position n makes
            // the adapter rebind that same view to the new message.
            View row = list.getAdapter().getView(n - 1, null, list);
            list.getAdapter().getView(n, row, list);
            // performClick returns false when the view has no click listener, so the rebound icon
            // must not keep the earlier message's listener.
            assertFalse(row.findViewById(R.id.image_content).performClick());
        }
    }

    // ---- the device and the other user ----------------------------------------------------------

    /** The microphone hands out a tone as fast as a real one (7680 bytes take 480 ms). */
    private static void microphone() {
        // Reset here, so the peak counts only the reads of the current test.
        readers[1].set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // readers[0] counts reads in progress, and its new value is folded into readers[1]
                // with max to keep the peak.
                readers[1].accumulateAndGet(readers[0].incrementAndGet(), Math::max);
                try {
                    // At 8000 samples/s × 2 bytes there are 16 bytes per millisecond, so a
                    // 7680-byte read sleeps 480 ms, pacing reads like real hardware.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes; the finally block still lowers the
                    // in-progress count.
                    return 0;
                } finally {
                    readers[0].decrementAndGet();
                }
                // tone(size) is rebuilt on every call, so each read starts the tone at phase zero.
                System.arraycopy(tone(size), 0, data, offset, size);
                return size;
            }
        });
    }

    /** What the app writes to the speaker, one array per AudioTrack.write. */
    private static List<byte[]> speaker() {
        // A copy-on-write list lets the test iterate it while writes are still being added.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        return played;
    }

    /** A 500 Hz tone as 16-bit little-endian PCM at 8 kHz. */
    private static byte[] tone(int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            // 500 Hz at 8 kHz is 16 samples per cycle; amplitude 8000 stays well above the 2000
            // threshold in loud().
            short s = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000));
            // The low byte goes first and the high byte second, which is little-endian order.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static boolean loud(AudioData data) {
        // The buffer is cut to getSize() before measuring, so unused capacity beyond the data is
        // ignored.
        return loud(Arrays.copyOf(data.getRealData(), data.getSize()));
    }

    private static boolean loud(byte[] pcm) {
        int max = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Each sample is rebuilt as low byte (masked against sign extension) plus high byte
            // shifted up, then cast to short to restore the sign; an odd trailing byte is skipped.
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // Returns true when any sample's magnitude exceeds 2000; an empty or near-silent array
        // returns false.
        return max > 2000;
    }

    /** A file the other user uploads, as Message.uploadFile does; returns its token. */
    private static String upload(byte[] data) throws Exception {
        String boundary = "voiceboundary";
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.sample.example/public/upload.asp").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            // A hand-built multipart body: a sCredential field from AppFlow.warrant, then a file
            // part named sFiledata, followed by the raw bytes and the closing boundary.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"sCredential\"\r\n\r\n"
                    + AppFlow.warrant(0, "Sender") + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"sFiledata\"; filename=\"hello.voice\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(read(c.getInputStream()), StandardCharsets.UTF_8);
        // The token sits between <URL> and </URL>, and the 5 skips the length of the opening tag;
        // a reply without </URL> makes substring throw.
        return reply.substring(reply.indexOf("<URL>") + 5, reply.indexOf("</URL>"));
    }

    private static byte[] download(String token) throws Exception {
        // Downloads as the Listener account, with a credential from AppFlow.warrant; the token
        // goes into the query exactly as given.
        URL url = new URL("http://www.sample.example/public/download.asp?iUgid=0&sURL=" + token
                + "&sCredential=" + AppFlow.warrant(0, "Listener"));
        return read(url.openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        // The try block closes the given stream even if copying fails, and transferTo reads the
        // stream to its end.
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toByteArray();
        }
    }

    // ---- the chat screen ------------------------------------------------------------------------

    private static void touch(Host host, View view, int action) {
        // All times and coordinates are zero and only the action matters; the assertion fails if
        // the view did not consume the event, and the host is then stepped once.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0)));
        host.step();
    }

    /** The speaker icon of a downloaded voice message (clickable once the download ended). */
    private static View speakerIcon(Activity activity) {
        // views finds every image_content view in the window; the first with a click listener is
        // returned, and null if none has one, which suits runUntil polling.
        for (View v : views(activity.getWindow().getDecorView(), R.id.image_content)) {
            if (v.hasOnClickListeners()) {
                return v;
            }
        }
        return null;
    }
}
