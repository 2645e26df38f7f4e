/*
 * Shared audio settings of 8000 Hz, mono, 16-bit PCM and the microphone source, read by
 * AudioPlayer to build its AudioTrack and by AudioRecorder to build its AudioRecord.
 */
package com.torretor.bmcore.manager.voice;

import android.media.AudioFormat;
import android.media.MediaRecorder;

@SuppressWarnings("deprecation")
public class AudioConfig {
    public final static int SAMPLERATE = 8000;
    public final static int RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public final static int PLAYER_CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    public final static int AUDIO_RESOURCE = MediaRecorder.AudioSource.MIC;
}
