/*
 * Decodes incoming iLBC voice into PCM on one background HandlerThread and hands the result to
 * AudioPlayer channels. Callers on any thread hand in work through addVoiceMessage, for queued
 * network messages, or setVoiceFileData, for one buffer that goes to the record channel. Each call
 * posts one handler message, and the handler decodes one item per message. getInstance creates the
 * singleton lazily, and that starts the thread.
 */
package com.torretor.bmcore.manager.voice;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.torretor.audiowrapper.AudioCodec;
import com.torretor.audiowrapper.AudioData;
import com.torretor.bmcore.protocol.message.in.BMInMsgVoice;
import com.torretor.common.util.log.LogUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioDecoder {
    private static final String TAG = "AudioDecoder";

    private static final int DECODE_ONLINE_VOICE_DATA = 1;
    private static final int DECODE_VOICE_FILE_DATA = 2;

    private static AudioDecoder decoder;

    private ConcurrentLinkedQueue<BMInMsgVoice> decodeQueue = new ConcurrentLinkedQueue<BMInMsgVoice>();
    private DecodeHandler decodeHandler;
    /**
     * Only the latest buffer is kept: a second setVoiceFileData before the handler runs replaces
     * it, and both posted messages then decode the newer buffer.
     */
    private byte[] voiceFileData;

    private AudioDecoder() {
        HandlerThread decodeThread = new HandlerThread("voice_decode_thread");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper());
    }

    public synchronized static AudioDecoder getInstance() {
        if (decoder == null) {
            decoder = new AudioDecoder();
        }

        return decoder;
    }

    public void addVoiceMessage(BMInMsgVoice msgVoice) {
        decodeQueue.add(msgVoice);
        decodeHandler.sendEmptyMessage(DECODE_ONLINE_VOICE_DATA);
    }

    public void setVoiceFileData(byte[] voiceData) {
        voiceFileData = voiceData;
        decodeHandler.sendEmptyMessage(DECODE_VOICE_FILE_DATA);
    }

    private void decodeOnlineVoiceData() {
        BMInMsgVoice voice = decodeQueue.poll();
        LogUtils.d(TAG, "Decode online voice data: " + voice);
        if (voice == null) {
            return;
        }

        // getPlayer returns null for a channel outside 0..6, and the message is then dropped
        // without decoding.
        AudioPlayer player = AudioPlayer.getPlayer(voice.P2.content);

        if (player != null) {
            // Decoding is skipped while the player already holds 3 or more frames, so a lagging
            // channel drops new voice instead of queueing it.
            if (player.getPlayQueueSize() < 3) {
                AudioData waveData = AudioCodec.getInstance().decodeILBCData(voice.getVoiceData(), voice.getVoiceDataLength());
                player.addPlayingData(waveData);
            }
        }
    }

    private void decodeVoiceFileData() {
        LogUtils.d(TAG, "Decode voice file data: ", voiceFileData);
        AudioData data = new AudioData(voiceFileData, voiceFileData.length);
        AudioData waveData = AudioCodec.getInstance().decodeILBCRecordData(data.getRealData(), data.getSize());
        // A decoded file is always played on channel 6, CHANNEL_AUDIORECORD.
        AudioPlayer.getPlayer(AudioPlayer.CHANNEL_AUDIORECORD).addPlayingData(waveData);
    }

    class DecodeHandler extends Handler {
        public DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DECODE_ONLINE_VOICE_DATA:
                    decodeOnlineVoiceData();
                    break;

                case DECODE_VOICE_FILE_DATA:
                    decodeVoiceFileData();
                    break;

                default:
                    LogUtils.w(TAG, "can not handle message " + msg.what);
            }
        }
    }
}
