/*
 * Runs voice chat for the current room: it sends mic and VPM requests, and it reacts to the
 * server's mic, VPM and voice messages by starting or stopping the shared AudioRecorder and by
 * tracking remote speakers. The set of speakers in cacheLayer drives the online playback channels,
 * which start when the first speaker is added and stop when the last one is removed. Voice files
 * are recorded into memory, split every 30 seconds, then written to disk and sent as voice-file
 * messages. Local music is decoded on a pool thread, resampled to 8 kHz mono, and handed to the
 * local-music player and, while recording, to the encoder. The decoding thread and the caller
 * communicate only through the volatile isPlayingLocalMusic flag and the extractor set before the
 * task starts.
 */
package com.torretor.bmcore.manager.voice;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.torretor.audiowrapper.AudioData;
import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.ErrorCode;
import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgGetMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgPutMic;
import com.torretor.bmcore.protocol.message.in.BMInMsgQuitVPM;
import com.torretor.bmcore.protocol.message.in.BMInMsgVPM;
import com.torretor.bmcore.protocol.message.in.BMInMsgVoice;
import com.torretor.bmcore.protocol.message.out.BMOutMsgEnableVPM;
import com.torretor.bmcore.protocol.message.out.BMOutMsgGetMic;
import com.torretor.bmcore.protocol.message.out.BMOutMsgPutMic;
import com.torretor.bmcore.protocol.message.out.BMOutMsgQuitVPM;
import com.torretor.bmcore.protocol.message.out.BMOutMsgVoice;
import com.torretor.common.util.ThreadPoolUtils;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class VoiceManager extends BaseManager implements IVoiceManager {
    private static final String TAG = "VoiceManager";
    /**
     * Delay in milliseconds (30000) after which wrapAudioFile splits a file recording.
     */
    private static final int AUDIOFILE_TIMEOUT = 1000 * 30; //30s
    /**
     * Holds the room sequences of remote speakers; only its emptiness decides whether the online
     * channels play.
     */
    private CacheLayer cacheLayer = new CacheLayer();
    /**
     * Replaced on each startRecordingFile; the encoder callback appends every encoded packet to
     * it.
     */
    private ByteArrayOutputStream audioFileOutputStream;
    /**
     * A Handler built with no looper binds to the looper of the thread that creates this manager,
     * so wrapAudioFile runs on that thread.
     */
    Handler audioFileTimeoutHandler = new Handler();
    /**
     * Kept until the recording finishes, then passed to getTargetId and sendVoiceFileMessage;
     * wrapAudioFile restarts with the same value.
     */
    private boolean isPubAudioFile;
    /** My partner's sequence while I am in a VPM (117), else 0. */
    private int vpmPartner;
    private byte[] recordData;
    /**
     * Snapshot of the whole stream, refreshed after each packet, so finishRecordingFile sends
     * everything written so far; set to null after a finish or a cancel.
     */
    private byte[] audioFileData;
    /**
     * Sends the part recorded so far as one file and starts a new one; startRecordingFile posts
     * this again, so a long recording becomes a file every 30 s until a cancel or finish removes
     * the pending post.
     */
    Runnable wrapAudioFile = new Runnable() {
        @Override
        public void run() {
            finishRecordingFile();
            startRecordingFile(isPubAudioFile);
        }
    };

    /**
     * Set by playLocalMusic before the task is queued; the task reads only track 0 of it.
     */
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaCodec;
    /**
     * Volatile because stopLocalMusic writes it on the caller's thread while the decoding loop
     * reads it on a pool thread.
     */
    private volatile boolean isPlayingLocalMusic;
    /**
     * Feeds compressed samples in and pulls PCM out in the same loop, one buffer each per pass,
     * until end of stream or until the flag is cleared.
     */
    private Runnable localMusicDecodingTask = new Runnable() {
        @Override
        public void run() {
            try {
                mediaExtractor.selectTrack(0);
                MediaFormat format = mediaExtractor.getTrackFormat(0);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Used below to choose frames for 8 kHz, and to find the byte offset of each
                // frame.
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mediaCodec = MediaCodec.createDecoderByType(mime);
                mediaCodec.configure(format, null, null, 0);
                mediaCodec.start();

                // Both dequeue calls wait at most 10 ms, so a decoder that needs several samples
                // before its first output gets them, and a stop is seen.
                final long kTimeOutUs = 10000;
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                MediaCodec.BufferInfo outBuffInfo = null;
                int inputIndex = -1;
                // Bytes are filled at dataOffset until the packet reaches data.getSize();
                // playedPackage only counts packets for the log.
                AudioData data = new AudioData(8000);
                int dataOffset = 0;
                int playedPackage = 0;
                output:
                while (isPlayingLocalMusic) {
                    // A negative index means no input buffer was free within the timeout; the pass
                    // then goes straight to output.
                    inputIndex = mediaCodec.dequeueInputBuffer(kTimeOutUs);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inputIndex];
                        int sampleSize = mediaExtractor.readSampleData(buffer, 0);

                        long presentationTimeUs = 0;
                        boolean sawInputEOS = false;
                        // A negative size marks the end of the file; an empty buffer flagged
                        // END_OF_STREAM is queued so the decoder flushes and later returns an
                        // output buffer carrying that flag, which ends the loop.
                        if (sampleSize < 0) {
                            sampleSize = 0;
                            sawInputEOS = true;
                        } else {
                            presentationTimeUs = mediaExtractor.getSampleTime();
                        }
                        mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!sawInputEOS) {
                            mediaExtractor.advance();
                        }
                    }

                    // Back-pressure: while the local-music player holds more than 3 packets, the
                    // thread sleeps 500 ms at a time, so decoding keeps only a few packets ahead
                    // of playback.
                    while (AudioPlayer.getPlayer(AudioPlayer.CHANNEL_LOCALMUSIC).getPlayQueueSize() > 3) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }

                    outBuffInfo = new MediaCodec.BufferInfo();
                    // Negative results other than OUTPUT_BUFFERS_CHANGED, such as a timeout or a
                    // format change, are ignored and the loop continues.
                    int index = mediaCodec.dequeueOutputBuffer(outBuffInfo, kTimeOutUs);
                    if (index >= 0) {
                        ByteBuffer buffer = outputBuffers[index];
                        byte[] outData = new byte[outBuffInfo.size];
                        buffer.get(outData);
                        buffer.clear();

                        if (outData.length > 0) {
                            // Resample the decoded PCM down to 8 kHz mono by picking frames.
                            double frameStepSize = sampleRate / 8000.0;
                            for (float frameIndex = 0; frameIndex < outData.length; frameIndex += frameStepSize) {
                                int startIndex = ((int) frameIndex) * channelCount * 2;
                                // Keeps only frames whose bytes lie inside outData; later frame
                                // indexes fail this check and copy nothing.
                                if (startIndex + channelCount * 2 + 1 < outData.length) {
                                    data.getRealData()[dataOffset++] = outData[startIndex];
                                    data.getRealData()[dataOffset++] = outData[startIndex + 1];
                                    // A full packet is passed to the player, and to the encoder
                                    // while recording, as that same object, so a new AudioData is
                                    // allocated instead of reusing it. A last, partly filled
                                    // packet is not sent when the loop ends.
                                    if (dataOffset >= data.getSize()) {
                                        LogUtils.d(TAG, "Played %d packets.", playedPackage);
                                        AudioPlayer.getPlayer(AudioPlayer.CHANNEL_LOCALMUSIC).addPlayingData(data);

                                        //If I am a speaker, auto encode and send this data.
                                        if (AudioRecorder.getInstance().isRecording()) {
                                            AudioRecorder.getInstance().addEncodeQueue(data);
                                        }

                                        data = new AudioData(8000);
                                        dataOffset = 0;
                                        playedPackage++;
                                    }
                                }
                            }
                        }

                        // The buffer goes back to the codec before the end-of-stream check, so it
                        // is released on the last pass too.
                        mediaCodec.releaseOutputBuffer(index, false);
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break output;
                        }
                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = mediaCodec.getOutputBuffers();
                    }
                }

                // A song that ended by itself no longer mutes the microphone (AudioRecorder).
                isPlayingLocalMusic = false;
                // Reached both at end of stream and after stopLocalMusic clears the flag; the
                // codec is released here by the task itself.
                mediaCodec.stop();
                mediaCodec.release();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    };

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void uninit() {
        super.uninit();
        // Empties the speaker set when the manager is shut down.
        clearCache();
    }

    @Override
    public void clearCache() {
        cacheLayer.clear();
    }

    @Override
    public void requestGetMic() {
        LogUtils.d(TAG, "Send to get mic request message.");
        BMOutMsgGetMic outMsgGetMic = new BMOutMsgGetMic();
        IChatRoomManager chatRoomManager = ManagerProxy.getManager(IChatRoomManager.class);
        outMsgGetMic.setP1MyUid(chatRoomManager.getSequenceInRoom());
        sendRequest(outMsgGetMic);
    }

    @Override
    public void requestReleaseMic() {
        LogUtils.d(TAG, "Send to put mic request message.");
        BMOutMsgPutMic outMsgPutMic = new BMOutMsgPutMic();
        IChatRoomManager chatRoomManager = ManagerProxy.getManager(IChatRoomManager.class);
        outMsgPutMic.setP1MyUid(chatRoomManager.getSequenceInRoom());
        sendRequest(outMsgPutMic);
    }

    @Override
    public void requestVPM(int userId, String statement) {
        BMOutMsgEnableVPM outMsgEnableVPM = new BMOutMsgEnableVPM();
        IChatRoomManager chatRoomManager = ManagerProxy.getManager(IChatRoomManager.class);
        outMsgEnableVPM.setP1MyUid(chatRoomManager.getSequenceInRoom());
        outMsgEnableVPM.setP2TargetUid(userId);
        outMsgEnableVPM.setP3InviteContent(statement);
        sendRequest(outMsgEnableVPM);
    }

    @Override
    public void requestQuitVPM() {
        BMOutMsgQuitVPM bmOutMsgQuitVPM = new BMOutMsgQuitVPM();
        IChatRoomManager chatRoomManager = ManagerProxy.getManager(IChatRoomManager.class);
        bmOutMsgQuitVPM.setP1MyUid(chatRoomManager.getSequenceInRoom());
        sendRequest(bmOutMsgQuitVPM);
    }

    @Override
    public void addSpeaker(int seq) {
        if (cacheLayer.isSpeakerEmpty()) { //First speaker join, start all online channel.
            LogUtils.i(TAG, "Start play all online channels.");
            AudioPlayer.startPlayingOnlineChannel();
        }
        cacheLayer.addSpeakMic(seq);
    }

    /**
     * The set is checked after removing, so the channels stop only when it becomes empty; removing
     * a sequence that is not present while the set is empty calls stop again.
     */
    private void removeSpeaker(int seq) {
        cacheLayer.removeSpeakMic(seq);
        if (cacheLayer.isSpeakerEmpty()) { //Last speaker left, stop all online channels.
            AudioPlayer.stopPlayingOnlineCannel();
        }
    }

    @Override
    public void playAudioFile(String filePath) {
        AudioPlayer.startPlayingAudioFileChannel();
        byte[] voiceData = FileUtils.File2byte(filePath);
        AudioDecoder.getInstance().setVoiceFileData(voiceData);
    }

    @Override
    public void startRecordingOnline() {
        LogUtils.i(TAG, "Start online recording.");
        AudioRecorder.getInstance().startOnlineRecording(new AudioRecorder.EncodeDataCallback() {
            @Override
            public void onEncodeData(AudioData encodedData) {
                if (null != encodedData) {
                    BMOutMsgVoice outMsgVoice = new BMOutMsgVoice();
                    IChatRoomManager chatRoomManager = ManagerProxy.getManager(IChatRoomManager.class);
                    outMsgVoice.setP1MySeq(chatRoomManager.getSequenceInRoom());
                    outMsgVoice.setP3VoiceData(encodedData.getRealData());
                    VoiceManager.this.sendRequest(outMsgVoice);
                }
            }
        });
    }

    @Override
    public int startRecordingFile(boolean isPublishedAudioFile) {
        switch (ManagerProxy.getManager(IUserManager.class).getMe().getChatState()) {
            case User.CHAT_STATUS_NONE:
                break;
            case User.CHAT_STATUS_MIC:
                return ErrorCode.BM_CLIENT_ERROR_VOICEFILE_GETMIC;
            case User.CHAT_STATUS_VPM:
                return ErrorCode.BM_CLIENT_ERROR_VOICEFILE_VPM;
            default:
                return ErrorCode.BM_CLIENT_ERROR_UNKOWN;
        }

        audioFileOutputStream = new ByteArrayOutputStream();
        isPubAudioFile = isPublishedAudioFile;
        audioFileTimeoutHandler.postDelayed(wrapAudioFile, AUDIOFILE_TIMEOUT);
        AudioRecorder.getInstance().startFileRecording(new AudioRecorder.EncodeDataCallback() {
            @Override
            public void onEncodeData(AudioData encodedData) {
                // Runs once for each encoded packet: it appends the packet to the stream and then
                // copies the whole stream again into audioFileData.
                recordData = encodedData.getRealData();
                try {
                    LogUtils.d(TAG, "Write %d bytes to output stream.", recordData.length);
                    audioFileOutputStream.write(recordData);
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                audioFileData = audioFileOutputStream.toByteArray();
            }
        });

        return 0;
    }

    @Override
    public void cancelRecordingFile() {
        // A file recording starts only in chat state 0; on the mic or in a VPM the recorder streams.
        if (AudioRecorder.getInstance().isRecording() && ManagerProxy.getManager(IUserManager.class).getMe().getChatState() == User.CHAT_STATUS_NONE) {
            // Closing a ByteArrayOutputStream has no effect, so clearing audioFileData is what
            // keeps the cancelled audio from being sent.
            AudioRecorder.getInstance().stopRecording();
            try {
                audioFileOutputStream.close();
                audioFileData = null;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // A cancelled recording must not be started again by its 30-second split.
        audioFileTimeoutHandler.removeCallbacks(wrapAudioFile);
    }

    @Override
    public void finishRecordingFile() {
        LogUtils.i(TAG, "Finish recording voice file.");
        if (AudioRecorder.getInstance().isRecording() && ManagerProxy.getManager(IUserManager.class).getMe().getChatState() == User.CHAT_STATUS_NONE) {
            int duration = (int)AudioRecorder.getInstance().stopRecording();
            try {
                audioFileOutputStream.close();
                // Nothing is written or sent when the duration is zero or no packet arrived;
                // audioFileData is cleared in both cases.
                if (duration > 0 && null != audioFileData && audioFileData.length > 0) {
                    String filename = System.currentTimeMillis() + ".voice";
                    String path = FileUtils.getVoiceFilePath() + filename;
                    FileUtils.writeFile(path, audioFileData);
                    LogUtils.i(TAG, "Send voice file message " + filename);
                    IMessageManager messageManager = ManagerProxy.getManager(IMessageManager.class);
                    messageManager.sendVoiceFileMessage(messageManager.getTargetId(isPubAudioFile), duration, path, isPubAudioFile);
                }
                audioFileData = null;
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            }
        }
        // Runs even when nothing was recording, so a pending split never fires after a finish.
        audioFileTimeoutHandler.removeCallbacks(wrapAudioFile);
    }

    @Override
    protected void onReceive(int order, BMInMsg msg) {
        switch (order) {
            case Order.BMO_GETMIC:
                LogUtils.d(TAG, "Receive get mic message.");
                onGetMic((BMInMsgGetMic) msg);
                break;

            case Order.BMO_PUTMIC:
                LogUtils.d(TAG, "Receive put mic message.");
                onReleaseMic((BMInMsgPutMic) msg);
                break;

            case Order.BMO_VOICE:
                AudioDecoder.getInstance().addVoiceMessage((BMInMsgVoice) msg);
                break;

            case Order.BMO_VPM:
                LogUtils.d(TAG, "Receive vpm start message.");
                onStartVPM((BMInMsgVPM) msg);
                break;

            case Order.BMO_QUITVPM:
                LogUtils.d(TAG, "Receive vpm stop message.");
                onStopVPM((BMInMsgQuitVPM) msg);
                break;

        }
    }

    /**
     * One message names both the user taking the mic and the user releasing it. The release is
     * handled first: if remote A is replaced by remote B, removing A can empty the set and stop
     * the channels, and adding B then starts them again.
     */
    private void onGetMic(BMInMsgGetMic bmGetMicResult) {
        int getMicUserId = bmGetMicResult.getP1GetMicUserId();
        int relMicUserId = bmGetMicResult.getP2RelMicUserId();

        // A release by me stops my own streaming; a release by anyone else removes them from the
        // speaker set.
        if (isMine(relMicUserId)) {
            LogUtils.i(TAG, "Myself release mic.");
            AudioRecorder.getInstance().stopRecording();
        } else {
            LogUtils.i(TAG, "User " + relMicUserId + " release mic.");
            removeSpeaker(relMicUserId);
        }

        if (isMine(getMicUserId)) {
            LogUtils.i(TAG, "Myself get mic.");
            startRecordingOnline();
        } else {
            LogUtils.i(TAG, "User " + getMicUserId + " get mic.");
            addSpeaker(getMicUserId);
        }
    }

    /**
     * The releasing sequence is in P1; if it is mine, my streaming stops, otherwise that speaker
     * is removed.
     */
    private void onReleaseMic(BMInMsgPutMic bmPutMicResult) {
        if (isMine(bmPutMicResult.getP1RelUserId())) {
            LogUtils.i(TAG, "Myself release mic.");
            AudioRecorder.getInstance().stopRecording();
        } else {
            removeSpeaker(bmPutMicResult.getP1RelUserId());
        }
    }

    private void onStartVPM(BMInMsgVPM msgVPM) {
        int livesq = msgVPM.P1.content;
        int livesq2 = msgVPM.P2.content;
        if (isMine(livesq) || isMine(livesq2)) {
            startRecordingOnline();
            if (isMine(livesq)) {
                addSpeaker(livesq2);
                vpmPartner = livesq2;
            }
            if (isMine(livesq2)) {
                addSpeaker(livesq);
                vpmPartner = livesq;
            }
        }
    }

    private void onStopVPM(BMInMsgQuitVPM bmInMsgQuitVPM) {
        User me = ManagerProxy.getManager(IUserManager.class).getMe();
        // Acts when the quitting id is either my user id or my VPM partner's id. UserManager has
        // already reset both users' VPM partner, so the partner is the one kept at the start.
        if (me.getUserId() == bmInMsgQuitVPM.P1.content || vpmPartner == bmInMsgQuitVPM.P1.content) {
            AudioRecorder.getInstance().stopRecording();
            removeSpeaker(vpmPartner);
            vpmPartner = 0;
        }
    }

    /**
     * Compares against the room sequence fetched again on each call, so it follows the current
     * room.
     */
    private boolean isMine(int livesq) {
        return livesq == ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
    }

    @Override
    public boolean isPlayingLocalMusic() {
        return isPlayingLocalMusic;
    }

    @Override
    public void playLocalMusic(Context context, Uri audio) {
        mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(context, audio, null);
        } catch (IOException ie) {
            ie.printStackTrace();
            return;
        }

        // Set before the task starts, which checks it first.
        isPlayingLocalMusic = true;
        ThreadPoolUtils.execute(localMusicDecodingTask);
        // The local-music channel starts after the decoding task is queued, and it plays the
        // packets that the task adds.
        AudioPlayer.startPlayingLocalMusicChannel();
    }

    @Override
    public void stopLocalMusic() {
        isPlayingLocalMusic = false;
        AudioPlayer.stopPlayingLocalMusicCannel();
    }

    /**
     * A set of speaker sequences, in which a repeated add stores a sequence only once; it is read
     * and changed on whatever thread calls the manager.
     */
    class CacheLayer {
        private Set<Integer> micSet;

        CacheLayer() {
            micSet = new HashSet<Integer>();
        }

        public void clear() {
            micSet.clear();
        }

        public void addSpeakMic(int userId) {
            micSet.add(userId);
        }

        public void removeSpeakMic(int userId) {
            micSet.remove(userId);
        }

        public boolean isSpeakerEmpty() {
            return micSet.isEmpty();
        }
    }
}
