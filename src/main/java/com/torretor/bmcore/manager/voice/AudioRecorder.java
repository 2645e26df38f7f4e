/*
 * Captures 8000 Hz 16-bit mono microphone audio and encodes it to iLBC, passing each encoded frame
 * to the callback given at start. startOnlineRecording or startFileRecording sets isRecording and
 * runs recordingTask on the thread pool. The task reads up to 7680 bytes at a time and queues them
 * as AudioData, and a HandlerThread encodes one queued frame per ENCODE_MESSAGE. stopRecording
 * clears the flag and the callback and returns the duration measured so far.
 */
package com.torretor.bmcore.manager.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.torretor.audiowrapper.AudioCodec;
import com.torretor.audiowrapper.AudioData;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.common.util.ThreadPoolUtils;
import com.torretor.common.util.log.LogUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    private static final int ENCODE_MESSAGE = 1;
    private static final int AUDIO_RECORD_ENCODE_MESSAGE = 2;
    /**
     * 7680 bytes of 16-bit mono PCM is 3840 samples, or 480 ms at 8000 Hz, and this is both the
     * read size and the AudioRecord buffer size.
     */
    private static final int BUFFER_FRAME_SIZE = 7680;

    /**
     * Set by the start methods and cleared by stopRecording, and the task loop checks it on every
     * pass.
     */
    private boolean isRecording = false;
    /** Counts the stops, so a task started before the last stop leaves its loop. */
    private volatile int stopCount;

    private ConcurrentLinkedQueue<AudioData> encodeQueue = new ConcurrentLinkedQueue<AudioData>();

    private static AudioRecorder instance;
    private AudioRecord audioRecord;

    private EncodeHandler encodeHandler;

    private byte[] samples;

    private EncodeDataCallback encodeDataCallback;
    private float audioDuration;

    /**
     * Loops until stopRecording is called. Every read fills the same shared samples array, so one
     * task runs at a time: a start right after a stop waits until the previous task has stopped.
     */
    private Runnable recordingTask = new Runnable()
    {
        @Override
        public synchronized void run() {
            LogUtils.i(TAG, "Start recording task.");
            // Snapshot of the stop count at start: if a stop and a new start both happen before
            // the loop checks isRecording again, the changed count still ends this run.
            int stops = stopCount;
            audioRecord.startRecording();
            audioDuration = 0;
            long startTime = System.currentTimeMillis();

            while (isRecording && stops == stopCount)
            {
                int bufferReadResult = audioRecord.read(samples, 0, BUFFER_FRAME_SIZE);

                // Recorded samples are dropped while local music is playing
                if (bufferReadResult > 0 && !ManagerProxy.getManager(IVoiceManager.class).isPlayingLocalMusic()) {
                    AudioData data = new AudioData(samples,  bufferReadResult);
                    addEncodeQueue(data);
                }

                try {
                    // An interruption is only logged and the loop goes on. Only a stop ends it.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Elapsed seconds since the start, e.g. 2500 ms gives 2.5. stopRecording returns
                // the last value written here, so that value can trail the real stop by one read
                // and sleep.
                audioDuration = (System.currentTimeMillis() - startTime) / 1000f;
            }

            audioRecord.stop();
            LogUtils.i(TAG, "Stop recording task after " + audioDuration);
        }
    };

    private AudioRecorder() {
        HandlerThread encodeThread = new HandlerThread("encode_thread");
        encodeThread.start();

        encodeHandler = new EncodeHandler(encodeThread.getLooper());
        // The AudioRecord and samples buffer are built once and reused by every later recording.
        initAudioRecorder();
    }

    public synchronized static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }

        return instance;
    }

    @SuppressWarnings("deprecation")
    private void initAudioRecorder() {
        samples = new byte[BUFFER_FRAME_SIZE];
        audioRecord = new AudioRecord(
                AudioConfig.AUDIO_RESOURCE, AudioConfig.SAMPLERATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioConfig.AUDIO_FORMAT, BUFFER_FRAME_SIZE);
    }

    public void startOnlineRecording(EncodeDataCallback dataCallback) {
        if (isRecording()) {
            return;
        }

        isRecording = true;
        encodeDataCallback = dataCallback;

        ThreadPoolUtils.execute(recordingTask);
    }

    public void startFileRecording(EncodeDataCallback dataCallback) {
        if (isRecording()) {
            return;
        }

        isRecording = true;
        encodeDataCallback = dataCallback;
        ThreadPoolUtils.execute(recordingTask);
    }

    public void addEncodeQueue(AudioData data) {
        encodeQueue.add(data);
        encodeHandler.sendEmptyMessage(ENCODE_MESSAGE);
    }

    public float stopRecording() {
        LogUtils.d(TAG, "Order to stop recording.");
        isRecording = false;
        stopCount++;
        // Frames still queued for encoding are then encoded but not delivered, because the encode
        // methods check for a null callback.
        encodeDataCallback = null;
        return audioDuration;
    }

    public boolean isRecording() {
        return this.isRecording;
    }

    private void encodeAudioData() {
        AudioData waveData = encodeQueue.poll();

        if (waveData != null) {
            AudioData encodedData = AudioCodec.getInstance().encodeILBCData(waveData);
            LogUtils.d(TAG, "%d bytes encoded for online audio.", encodedData.getSize());

            EncodeDataCallback callback = encodeDataCallback; // stopRecording may clear it meanwhile
            if (callback != null) {
                callback.onEncodeData(encodedData);
            }
        }
    }

    /**
     * Same steps as encodeAudioData, run for AUDIO_RECORD_ENCODE_MESSAGE, with only the log line
     * differing.
     */
    private void encodeAudioRecordData() {
        AudioData waveData = encodeQueue.poll();

        if (waveData != null) {
            AudioData encodedData = AudioCodec.getInstance().encodeILBCData(waveData);
            LogUtils.d(TAG, "%d bytes encoded for audio file.", encodedData.getSize());

            EncodeDataCallback callback = encodeDataCallback; // stopRecording may clear it meanwhile
            if (callback != null) {
                callback.onEncodeData(encodedData);
            }
        }
    }

    public interface EncodeDataCallback {
        public void onEncodeData(AudioData encodeData);
    }

    class EncodeHandler extends Handler {
        public EncodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENCODE_MESSAGE:
                    encodeAudioData();
                    break;

                case AUDIO_RECORD_ENCODE_MESSAGE:
                    encodeAudioRecordData();
                    break;

                default:
                    LogUtils.w(TAG, "can not handle message " + msg.what);
            }
        }
    }
}
