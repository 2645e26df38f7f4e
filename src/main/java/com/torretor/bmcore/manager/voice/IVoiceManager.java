/*
 * Contract for the voice manager, which covers microphone requests, online recording and speakers,
 * file recording, local music and playback of recorded files. AudioRecorder calls
 * isPlayingLocalMusic through ManagerProxy and drops microphone samples while it returns true. The
 * codec constants are numeric ids for four voice codecs.
 */
package com.torretor.bmcore.manager.voice;

import android.content.Context;
import android.net.Uri;

import com.torretor.bmcore.manager.IManager;

public interface IVoiceManager extends IManager {

    public static final int VOICE_CODEC_G723	= 0;	// G.723
    public static final int VOICE_CODEC_G729	= 1;	// G.729A/B
    public static final int VOICE_CODEC_GSM0160 = 2;	// GSM 06.60
    public static final int VOICE_CODEC_ILBC	= 3;	// iLBC

    public void requestGetMic();
    public void requestReleaseMic();

    public void startRecordingOnline();
    public void requestVPM(int userId, String statement);
    public void requestQuitVPM();
    public void addSpeaker(int speakerId);


    public int startRecordingFile(boolean enableVAD);
    public void cancelRecordingFile();
    public void finishRecordingFile();

    public void playLocalMusic(Context context, Uri fileUri);
    public void stopLocalMusic();
    public boolean isPlayingLocalMusic();

    public void playAudioFile(String fileName);
    public void clearCache();
}
