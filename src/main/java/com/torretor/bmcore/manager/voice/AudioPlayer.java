/*
 * Plays PCM frames on up to seven channels. Each channel is an AudioPlayer with its own
 * HandlerThread, frame queue and stream-mode AudioTrack. getPlayer creates a channel's player
 * lazily. The static start and stop helpers and addPlayingData only post BEGIN_PLAY, END_PLAY or
 * PLAY_MESSAGE, so the track is created, written and released on the channel's own thread in the
 * order the messages were posted. Frames that arrive before BEGIN_PLAY are taken from the queue
 * and discarded, because playAudio writes only when a track exists.
 */
package com.torretor.bmcore.manager.voice;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.torretor.audiowrapper.AudioData;
import com.torretor.common.util.log.LogUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    private static final int BEGIN_PLAY = 1;
    private static final int PLAY_MESSAGE = 2;
    private static final int END_PLAY = 3;

    /**
     * Online voice uses channels 0 to 4, and local music has channel 5, which the online start and
     * stop loops never reach.
     */
    public static final int CHANNEL_ONLINEMAX = 5;
    public static final int CHANNEL_LOCALMUSIC = 5;
    public static final int CHANNEL_AUDIORECORD = 6;
    /**
     * Size of the players array, so valid channels are 0 through 6.
     */
    public static final int CHANNEL_CNT = 7;

    private AudioTrack audioTrack;

    private ConcurrentLinkedQueue<AudioData> playQueue = new ConcurrentLinkedQueue<AudioData>();
    private AudioHandler playHandler;

    private int channel;

    /**
     * One slot per channel, filled on first use by getPlayer and never cleared.
     */
    private static AudioPlayer[] players = new AudioPlayer[CHANNEL_CNT];

    /**
     * Create or get corresponding player according to channel.
     * @param channel channel ID for streams, should be less than CHANNEL_CNT.
     * @return a reference to audio player, or null if channel is out of range
     */
    public synchronized static AudioPlayer getPlayer(int channel) {
        if (channel < 0 || channel >= players.length) {
            LogUtils.w(TAG, "Invalid channel #%d", channel);
            return null;
        }

        if (players[channel] == null) {
            players[channel] = new AudioPlayer();
            players[channel].channel = channel;
        }

        return players[channel];
    }

    public static void startPlayingOnlineChannel() {
        for(int i = 0;i < CHANNEL_ONLINEMAX;i++) {
            // getPlayer cannot return null here because i stays in 0..4.
            getPlayer(i).playHandler.sendEmptyMessage(BEGIN_PLAY);
        }
    }

    public static void stopPlayingOnlineCannel() {
        for(int i = 0;i < CHANNEL_ONLINEMAX;i++) {
            // A channel whose queue still holds frames when END_PLAY runs keeps its track (see
            // stopAudioTrack).
            getPlayer(i).playHandler.sendEmptyMessage(END_PLAY);
        }
    }

    public static void startPlayingLocalMusicChannel() {
        getPlayer(CHANNEL_LOCALMUSIC).playHandler.sendEmptyMessage(BEGIN_PLAY);
    }

    public static void stopPlayingLocalMusicCannel() {
        getPlayer(CHANNEL_LOCALMUSIC).playHandler.sendEmptyMessage(END_PLAY);
    }

    public static void startPlayingAudioFileChannel() {
        AudioPlayer fileChannel = getPlayer(CHANNEL_AUDIORECORD);
        // A repeated BEGIN_PLAY does no harm in any case, since initAudioTrack keeps an existing
        // track.
        if (! fileChannel.isPlaying()) {
            fileChannel.playHandler.sendEmptyMessage(BEGIN_PLAY);
        }
    }

    private AudioPlayer() {
        HandlerThread playThread = new HandlerThread("play_thread");
        playThread.start();
        playHandler = new AudioHandler(playThread.getLooper());
    }

    public int getPlayQueueSize() {
        return playQueue.size();
    }

    public void addPlayingData(AudioData data) {
        playQueue.add(data);
        playHandler.sendEmptyMessage(PLAY_MESSAGE);
    }

    @SuppressWarnings("deprecation")
    private boolean initAudioTrack() {
        // A track that was not stopped (a repeated BEGIN_PLAY, or an END_PLAY with frames pending)
        // goes on playing; another one would leak it.
        if (audioTrack != null) {
            return true;
        }
        // getMinBufferSize returns a negative error code when the device does not support these
        // settings, and the track is then left unset so later frames are discarded.
        int bufferSize = AudioTrack.getMinBufferSize(AudioConfig.SAMPLERATE, AudioConfig.PLAYER_CHANNEL_CONFIG,
                AudioConfig.AUDIO_FORMAT);
        if (bufferSize < 0)
        {
            LogUtils.e(TAG, "initialize error!");
            return false;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioConfig.SAMPLERATE,
                AudioConfig.PLAYER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(1.0f, 1.0f);
        audioTrack.play();

        LogUtils.i(TAG, "InitAudioTrack of Channel #%d", channel);
        return true;
    }

    public boolean isPlaying() {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    private void stopAudioTrack() {
        // END_PLAY is ignored while frames are still queued, so pending audio is not cut off; the
        // track then stays open until a later END_PLAY finds the queue empty.
        if (playQueue.isEmpty()) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            LogUtils.i(TAG, "Stop AudioTrack on Channel #%d", channel);
        }
    }

    private void playAudio() {
        // One frame is taken per PLAY_MESSAGE, matching the one message that addPlayingData posts
        // per frame.
        AudioData playData = playQueue.poll();

        if (playData != null) {
            LogUtils.d(TAG, "Play audio data of channel #%d, size: %d ", channel,  playData.getSize());

            if (audioTrack != null) {
                // In stream mode this write blocks until the track has room, which paces this
                // channel's play thread to real time.
                audioTrack.write(playData.getRealData(), 0, playData.getSize());
            }
        }
    }

    class AudioHandler extends Handler {
        public AudioHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BEGIN_PLAY:
                    initAudioTrack();
                    break;

                case END_PLAY:
                    stopAudioTrack();
                    break;

                case PLAY_MESSAGE:
                    playAudio();
                    break;

                default:
                    LogUtils.w(TAG, "can not handle message " + msg.what);
            }
        }
    }
}
