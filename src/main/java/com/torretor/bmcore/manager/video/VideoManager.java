/*
 * Sends the local camera to room watchers as encoded frames cut into small packets, and rebuilds
 * and decodes other users' personal video from incoming packets. Incoming video packets go from
 * onReceive into a blocking queue that a background DecodeThread drains, reassembling each frame
 * in a per-decoder buffer and publishing decoded planes as IVideoEvent 4149. The preview callback
 * encodes a frame only while the watcher count is non-zero and no file is being recorded,
 * throttled to the room's frame rate, with key frames ordered when a watcher joins. Video-file
 * recording borrows the same camera through MediaRecorder, prepared on an AsyncTask and rolled
 * over every 30 seconds, and each finished file is sent as a message.
 */
package com.torretor.bmcore.manager.video;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.BMClientException;
import com.torretor.bmcore.model.im.IMessageEvent;
import com.torretor.bmcore.model.im.Message;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.in.BMInMsgChangePVideo;
import com.torretor.bmcore.protocol.message.in.BMInMsgChangeVideoFormat;
import com.torretor.bmcore.protocol.message.in.BMInMsgGetShowMeeting;
import com.torretor.bmcore.protocol.message.in.BMInMsgPutShowMeeting;
import com.torretor.bmcore.protocol.message.in.BMInMsgVideo;
import com.torretor.bmcore.protocol.message.out.BMOutMsgChangeVideoFormat;
import com.torretor.bmcore.protocol.message.out.BMOutMsgChangeVideoSupported;
import com.torretor.bmcore.protocol.message.out.BMOutMsgInOutShowPersonal;
import com.torretor.bmcore.protocol.message.out.BMOutMsgVideo;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.log.LogUtils;
import com.torretor.videowrapper.VideoCodec;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoManager extends BaseManager implements IVideoManager {

	private static final String TAG = VideoManager.class.getSimpleName();

	private static final int VIDEOFILE_TIMEOUT = 30 * 1000; // 30 seconds.

	private static final int SEND_HANDLER_SENDMSG = 1;

	/**
	 * Filled by onReceive and drained by DecodeThread; the blocking queue lets the two threads
	 * share it.
	 */
	private LinkedBlockingQueue<BMInMsgVideo> framePacketList = new LinkedBlockingQueue<BMInMsgVideo>();
	private DecodeThread decodeThread;
	private Queue<BMOutMsgVideo> sendQueue = new LinkedBlockingQueue<BMOutMsgVideo>();
	private SentHandler sendHandler;
	private Camera camera;
	private CamcorderProfile profile;

	/**
	 * Created with no looper argument, so key-frame re-arming runs on the thread that constructed
	 * this manager.
	 */
	private Handler keyframeHandler = new Handler();
	/**
	 * curCameraId is the camera currently open; a front or back id of -1 means init found no
	 * camera with that facing.
	 */
	private int curCameraId = 0;
	private int frontCameraId = -1;
	private int backCameraId = -1;

	private SurfaceView previewSurfaceView;

	/**
	 * Number of remote viewers, raised and lowered by BMO_CHANGEPVIDEO; frames are encoded only
	 * while it is non-zero, and it is reset to 0 when a camera is opened.
	 */
	private int watcherCnt;
	/**
	 * When true the next encoded frame is a key frame; orderKeyFrame decides when it is set again.
	 */
	private boolean sendKeyFrame;
	/**
	 * Time of the last encoded frame, used to throttle encoding to the room's frame rate.
	 */
	private long lastEncodeTimestamp = 0;
	private long lastRecordingStartTimestamp = 0;

	// -------------------------------
	// for video file
	private boolean isPubVideoFile;
	/**
	 * Set from outside through setRecordingVideoFile; while true the preview callback encodes
	 * nothing and switchCamera restarts recording on the new camera.
	 */
	private boolean isRecordingVideoFile;
	private MediaRecorder mediaRecorder;
	/**
	 * Packed room video settings read in startCameraAndPreview, which shows the bit layout.
	 */
	private int videoProperty;

	/**
	 * Output of the current or last recording; nulled when the recorder stopped before getting
	 * data, so no message is sent for it.
	 */
	private File videoFile;

	@Override
	protected void init() {
		super.init();

		// Start handling receiving video packets
		decodeThread = new DecodeThread();
		// The decode thread has to run before packets arrive, since onReceive only queues them.
		decodeThread.start();

		// Find front and back cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// If several cameras share a facing, the last one found is kept.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			LogUtils.i(TAG, "Found camera " + i);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = i;
			}
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;
			}
		}
	}

	@Override
	protected void uninit() {
		super.uninit();
		decodeThread.interrupt();
	}

	@Override
	public boolean startCameraAndPreview(SurfaceView previewSurfaceView) {
		// Bit layout, e.g. 0x00400F01: bits 16-23 are kbps (0x40 = 64, giving 64000 bps), bits
		// 8-12 the frame rate (0x0F = 15) and bit 0 the HD flag (1).
		videoProperty = ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().getVideoProperty();
		int target_bitrate = ((this.videoProperty >>> 16) & 0xff) * 1000;// only
		// byte can contain kbps
		int fps = ((this.videoProperty >>> 8) & 0x1f);
		int hd = (this.videoProperty) & 0x1;
		// The bitrate is applied on every call, even when the camera is already open.
		VideoCodec.set_target_bitrate(target_bitrate);

		// An already open camera is kept as is, together with its preview surface.
		if (this.camera == null) {
			this.watcherCnt = 0;
			// The front camera is preferred; with no camera at all, camera stays null, initCamera
			// does nothing and true is still returned.
			if (frontCameraId >= 0) {
				camera = Camera.open(frontCameraId);
				curCameraId = frontCameraId;
			} else if (backCameraId >= 0) {
				camera = Camera.open(backCameraId);
				curCameraId = backCameraId;
			}
			this.previewSurfaceView = previewSurfaceView;
			initCamera();
		}

		return true;
	}

	@Override
	public void stopCamera() {
		// Recording ends first because the recorder holds the unlocked camera; stopping it also
		// sends the file.
		if (this.mediaRecorder != null) {
			this.stopRecordingVideoFile();
		}
		if (camera != null) {
			camera.stopPreview();
			// The preview callback is cleared before release so no further frames reach the
			// encoder.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	@Override
	public void switchCamera() {
		// The camera changes only when the other facing exists; stopCamera ends any recording and
		// sends its file before the new camera opens.
		if (this.curCameraId == this.frontCameraId && this.backCameraId >= 0) {
			this.stopCamera();
			camera = Camera.open(backCameraId);
			this.curCameraId = backCameraId;
			initCamera();
		} else if (this.curCameraId == this.backCameraId && this.frontCameraId >= 0) {
			this.stopCamera();
			camera = Camera.open(frontCameraId);
			this.curCameraId = frontCameraId;
			initCamera();
		}

		// Recording resumes on the new camera as a new file with the same public flag.
		if (this.isRecordingVideoFile()) {
			this.startRecordingVideoFile(this.isPubVideoFile);
		}
	}

	@Override
	public boolean isRecordingVideoFile() {
		return this.isRecordingVideoFile;
	}

	@Override
	public void setRecordingVideoFile(boolean isRecording) {
		this.isRecordingVideoFile = isRecording;
	}

	@Override
	public boolean startRecordingVideoFile(boolean isPublic) {
		this.isPubVideoFile = isPublic;
		// The recorder is prepared off the calling thread and its result is only logged, so the
		// true returned here only means the task was queued.
		new MediaPrepareTask().execute(new Void[0]);

		return true;
	}

	@Override
	public synchronized boolean stopRecordingVideoFile() {
		if (this.mediaRecorder != null) {
			// stop recording and release camera
			try {
				mediaRecorder.stop(); // stop the recording
			} catch (RuntimeException e) {
				// Stopped before the recorder got any data: the file holds no video to send.
				videoFile.delete();
				videoFile = null;
			}
			mediaRecorder.release(); // release the MediaRecorder object
			mediaRecorder = null;
			// Cancels the pending rollover so it cannot start a new recording after this stop.
			videoFileTimeoutHandler.removeCallbacks(wrapVidelFile);
			camera.lock(); // take camera access back from MediaRecorder

			long currTimeStamp = System.currentTimeMillis();
			float duration = (float) (System.currentTimeMillis() - this.lastRecordingStartTimestamp) / 1000;

			// videoFile is null here when stop failed above; otherwise the file goes to the public
			// or private target chosen by isPubVideoFile.
			if (this.videoFile != null) {
				try {
					IMessageManager messageManager = ManagerProxy.getManager(IMessageManager.class);
					messageManager.sendVideoFileMessage(messageManager.getTargetId(this.isPubVideoFile), videoFile.getPath(), this.isPubVideoFile);
				} catch (BMClientException e) {
					LogUtils.w(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	@Override
	public void requestStartCamera() {
		LogUtils.i(TAG, "Request open camera.");
		// Announces this user, by room sequence, with video state 0x03; requestStopCamera sends
		// the same message with 0x02.
		BMOutMsgChangeVideoSupported msg = new BMOutMsgChangeVideoSupported();
		msg.setP1MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
		msg.setP2VideoState(0x03);
		sendRequest(msg);
	}

	@Override
	public void requestStopCamera() {
		LogUtils.i(TAG, "Request close camera.");
		BMOutMsgChangeVideoSupported msg = new BMOutMsgChangeVideoSupported();
		msg.setP1MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
		msg.setP2VideoState(0x02);
		sendRequest(msg);
	}

	@Override
	public void askShowPersonalVideoApproval(int uid) throws IMessageManager.IllegalMessagePropertyException, IMessageManager.FrequentlySendMessageException {
		// Sends the configured request text to the user as a plain text message; send exceptions
		// pass to the caller.
		String requestText = ManagerProxy.getManager(IConfigManager.class).getChatConfig().getPrivatecamRequestMessage();
		ManagerProxy.getManager(IMessageManager.class).sendTextMessage(uid, requestText, false);
	}

	@Override
	public void requestReleasePersonalVideo(int uid) throws IUserManager.UserNotFoundException {
		User user = ManagerProxy.getManager(IUserManager.class).getUser(uid);
		int decoderIdx = user.getVideoIndex();
		// The index is cleared before the decoder is destroyed, and DecodeThread skips users with
		// a negative index, so it stops feeding that decoder.
		user.setVideoIndex(-1);
		VideoCodec.destroy_decoder(decoderIdx);
		// 4146 is IVideoEvent.onStopShowPersonalVideo.
		EventCenter.notifyEvent(IVideoEvent.class, 4146, uid);

		BMOutMsgInOutShowPersonal msg = new BMOutMsgInOutShowPersonal();
		msg.setP1MyUid(uid);
		// The in-or-out flag is 0 here and 1 in requestShowPersonalVideo.
		msg.setP2InOrOut(0);
		sendRequest(msg);
	}

	@Override
	public void requestShowPersonalVideo(int uid) throws IUserManager.UserNotFoundException {
		User user = ManagerProxy.getManager(IUserManager.class).getUser(uid);
		// No decoder yet: startShowPersonalVideo allocates one when this user's
		// BMO_CHANGEVIDEOFORMAT arrives with the frame size.
		int decoderIdx = -1;
		user.setVideoIndex(decoderIdx); // -1 is invalid decoderIdx

		BMOutMsgInOutShowPersonal msg = new BMOutMsgInOutShowPersonal();
		msg.setP1MyUid(uid);
		msg.setP2InOrOut(1);
		sendRequest(msg);
	}

	/**
	 * Encodes one preview frame, giving height before width, and sends it in packets; a null
	 * result from the encoder sends nothing.
	 */
	private void encodeRawData(byte[] data) {
		LogUtils.d(TAG, "raw length = " + data.length);
		byte encoded[] = null;
		if (this.sendKeyFrame) {
			encoded = VideoCodec.video_codec_encode(data, profile.videoFrameHeight, profile.videoFrameWidth, 1);
			// After a key frame, orderKeyFrame clears the flag and sets it again five seconds
			// later.
			orderKeyFrame();
		} else {
			encoded = VideoCodec.video_codec_encode(data, profile.videoFrameHeight, profile.videoFrameWidth, 0);
		}

		if (encoded != null) {
			LogUtils.d(TAG, "Encoded video frame size: " + encoded.length);
			sendVideoData(new VideoData(encoded, encoded.length));
		}
	}

	private void sendVideoData(VideoData vdata) {
		if (vdata != null) {
			// Frames are cut into 500-byte packets; e.g. 1200 bytes gives ceil(2.4) = 3 packets of
			// 500, 500 and 200 bytes, the last sized to the remainder.
			int maxPktSize = 500;
			int seq = ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom();
			int cnt = (int) Math.ceil((float) vdata.getSize() / (float) maxPktSize);

			for (int i = 0; i < cnt; i++) {
				BMOutMsgVideo outMsg = new BMOutMsgVideo();
				byte[] pktData = new byte[maxPktSize];
				if (i == cnt - 1) {
					pktData = new byte[vdata.getRealData().length - maxPktSize * (cnt - 1)];
				}

				System.arraycopy(vdata.getRealData(), i * maxPktSize, pktData, 0, pktData.length);
				if (i == 0) {
					// first packet: high bit set, total frame size in the middle bits
					outMsg.setP1Myseq(seq);
					// Info word: bit 31 marks the first packet, bits 12-30 hold the frame size
					// (1200 in the example) and bits 0-11 this packet's length (500), so the
					// fields hold at most 524287 and 4095.
					outMsg.setP2Info(0x80000000 | (vdata.getSize() << 12 & 0x7FFFF000) | (pktData.length & 0x0FFF));
					outMsg.setP3VideoData(pktData);
				} else {
					outMsg.setP1Myseq(seq);
					// Later packets leave bit 31 clear and put their byte offset in bits 12-30,
					// e.g. 500 and 1000 for the second and third packets of the example.
					outMsg.setP2Info((i * maxPktSize << 12 & 0x7FFFF000) | (pktData.length & 0x0FFF));
					outMsg.setP3VideoData(pktData);
				}
				sendRequest(outMsg);
			}
		}
	}

	@Override
	protected void onReceive(int msgtype, BMInMsg msg) {

		switch (msgtype) {
		case Order.BMO_VIDEO:
			// Only queued here; reassembly and decoding happen on DecodeThread.
			framePacketList.add((BMInMsgVideo) msg);
			break;
		case Order.BMO_GETSHOWMEETING:
			onRequestVideo((BMInMsgGetShowMeeting) msg);
			break;
		case Order.BMO_PUTSHOWMEETING:
			onReleaseVideo((BMInMsgPutShowMeeting) msg);
			break;
		case Order.BMO_CHANGEVIDEOFORMAT:
			// Ignored in video-meeting rooms; otherwise stores the sender's frame size, which
			// DecodeThread uses for plane sizes, then starts showing that user.
			if (!ManagerProxy.getManager(IChatRoomManager.class).getCurrentChatRoom().isVideoMeeting()) {
				BMInMsgChangeVideoFormat msgvf = (BMInMsgChangeVideoFormat) msg;
				try {
					User user = ManagerProxy.getManager(IUserManager.class).getUser(msgvf.P1.content);
					user.setVideoWidth(msgvf.getP3VideoWidth());
					user.setVideoHeight(msgvf.getP4VideoHeight());
					startShowPersonalVideo(msg.P1.content);
				} catch (IUserManager.UserNotFoundException e) {
					LogUtils.w(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case Order.BMO_CHANGEPVIDEO:
			if (this.profile == null) { // the camera has not started: no frame size to tell
				break;
			}
			// Replies with this side's frame size; the width field carries
			// profile.videoFrameHeight and the height field videoFrameWidth, the same order
			// encodeRawData gives the encoder.
			BMOutMsgChangeVideoFormat videoFormatNotify = new BMOutMsgChangeVideoFormat();
			videoFormatNotify.setP1MyUid(ManagerProxy.getManager(IChatRoomManager.class).getSequenceInRoom());
			videoFormatNotify.setP2TargetUid(msg.P1.content);
			videoFormatNotify.setP3VideoWidth(this.profile.videoFrameHeight);
			videoFormatNotify.setP4VideoHeight(this.profile.videoFrameWidth);
			this.sendRequest(videoFormatNotify);
			updateWatcherCnt((BMInMsgChangePVideo) msg);
			break;
		}
	}

	private void updateWatcherCnt(BMInMsgChangePVideo msg) {
		// A non-zero P2 adds a watcher and orders a key frame so the new watcher soon gets a full
		// frame; zero removes one.
		if (msg.P2.content != 0) {
			orderKeyFrame();
			this.watcherCnt++;
		} else {
			this.watcherCnt--;
		}
	}

	/**
	 * Toggles the key-frame flag: when false it is set so the next encoded frame is a key frame;
	 * when true, just after a key frame or while one is still pending, it is cleared and set again
	 * after 5 seconds. While frames keep being encoded this gives a key frame about every 5
	 * seconds.
	 */
	private void orderKeyFrame() {
		if (this.sendKeyFrame) {
			this.sendKeyFrame = false;
			keyframeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendKeyFrame = true;
				}
			}, 5 * 1000);// 5 seconds
		} else {
			this.sendKeyFrame = true;
			LogUtils.i(TAG, "Key Frame Ordered");
		}
	}

	/**
	 * Wraps the request as a chat message and passes it on through IMessageEvent; an illegal
	 * message is only logged.
	 */
	private void onRequestVideo(BMInMsgGetShowMeeting msg) {
		LogUtils.d(TAG, "onRequestVideo");
		try {
			dispatchMessage(new Message(msg));
		} catch (final IMessageManager.IllegalMessagePropertyException e) {
			LogUtils.w(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same path as onRequestVideo, for the release message.
	 */
	private void onReleaseVideo(BMInMsgPutShowMeeting msg) {
		LogUtils.d(TAG, "onReleaseVideo");
		try {
			dispatchMessage(new Message(msg));
		} catch (final IMessageManager.IllegalMessagePropertyException e) {
			LogUtils.w(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	private void dispatchMessage(final Message message) {
		EventCenter.notifyEvent(IMessageEvent.class, 80, message);
	}

	/**
	 * Picks a size offered for both video and preview that is close to the surface shape, stores
	 * it in a high-quality CamcorderProfile that encoding and recording both read, then starts the
	 * preview turned 90 degrees.
	 */
	private void initCamera() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();

			// Get prefer preview size and video size
			List<Camera.Size> previewSizeList = params.getSupportedPreviewSizes();
			List<Camera.Size> videoSizeList = params.getSupportedVideoSizes();
			// The surface's current width and height give the target shape.
			Camera.Size selectSize = getOptimalVideoSize(videoSizeList, previewSizeList, previewSurfaceView.getWidth(), previewSurfaceView.getHeight());

			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			profile.videoFrameWidth = selectSize.width;
			profile.videoFrameHeight = selectSize.height;

			params.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
			camera.setParameters(params);
			// A failure to attach the surface is only logged; the preview is still started.
			try {
				camera.setPreviewDisplay(previewSurfaceView.getHolder());
			} catch (Exception exception) {
				LogUtils.e(TAG, "Failed to start camera with error: " + exception);
			}
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					if (data == null)
						return;
					long timestamp = System.currentTimeMillis();
					if (!isRecordingVideoFile()) {
						// Encodes at most once per 1000/fps ms, e.g. every 66 ms at 15 fps, and
						// only while the watcher count is non-zero.
						int fps = ((videoProperty >>> 8) & 0x1f);
						if (VideoManager.this.watcherCnt != 0 && timestamp - lastEncodeTimestamp >= 1000 / fps) {
							LogUtils.d(TAG, "Encode online video data of %d bytes.", data.length);
							encodeRawData(data);
							lastEncodeTimestamp = timestamp;
						}
					}
				}
			});
			// Turns the preview only; the recorder gets its own orientation hint.
			camera.setDisplayOrientation(90);
			camera.startPreview();
		}
	}

	/**
	 * Allocates a decoder slot only when the user has none, so repeated format changes reuse it,
	 * then fires 4145, onStartShowPersonalVideo.
	 */
	private void startShowPersonalVideo(int uid) throws IUserManager.UserNotFoundException {
		int decoderIdx;
		User user = ManagerProxy.getManager(IUserManager.class).getUser(uid);
		if ((decoderIdx = user.getVideoIndex()) < 0) {
			decoderIdx = VideoCodec.get_decoder_idx();
			user.setVideoIndex(decoderIdx);
		}
		EventCenter.notifyEvent(IVideoEvent.class, 4145, uid);
	}

	/**
	 * Returns the size whose aspect ratio is within 0.1 of w/h and whose height is nearest h,
	 * among sizes also offered for preview; e.g. a 720x1280 surface targets 0.5625, so landscape
	 * sizes such as 1280x720 (1.78) are skipped and the fallback loop picks the height nearest
	 * 1280. Returns null when no size is in both lists.
	 */
	private Camera.Size getOptimalVideoSize(List<Camera.Size> supportedVideoSizes, List<Camera.Size> previewSizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		// A device that reports no separate video sizes is searched by its preview sizes.
		if (supportedVideoSizes == null)
			supportedVideoSizes = previewSizes;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : supportedVideoSizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff && previewSizes.contains(size)) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// No size matches the aspect ratio: ignore that requirement.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : supportedVideoSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff && previewSizes.contains(size)) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Drains framePacketList and rebuilds each user's frame from its packets; a buffered frame is
	 * decoded only when the next frame's first packet arrives.
	 */
	private class DecodeThread extends Thread {
		/**
		 * One reassembly buffer per decoder index, so only indices 0 to 3 are handled.
		 */
		private byte databuf[][] = new byte[4][];

		@Override
		public void run() {
			BMInMsgVideo vmsg;
			while (!Thread.interrupted()) {
				try {
					// The 100 ms timeout lets the loop see the interrupt from uninit even when no
					// packets come.
					vmsg = framePacketList.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					break;
				}
				if (vmsg != null) {
					LogUtils.v(TAG, framePacketList.size() + " video packets in the queue.");
					try {
						User currUser = ManagerProxy.getManager(IUserManager.class).getUser(vmsg.P1.content);
						int decoderIdx = currUser.getVideoIndex();
						if (decoderIdx < 0 || decoderIdx >= databuf.length) {
							continue;
						}
						if ((vmsg.P2.content >>> 31) != 0) {
							if (databuf[decoderIdx] != null) {

								// Plane sizes follow the 4:2:0 layout: e.g. 320x240 gives 76800 Y
								// bytes and 19200 each for U and V.
								int length = currUser.getVideoWidth() * currUser.getVideoHeight();
								byte y[] = new byte[length];
								byte u[] = new byte[length / 4];
								byte v[] = new byte[length / 4];

								if (VideoCodec.video_codec_decode(databuf[decoderIdx], databuf[decoderIdx].length, y, u, v, decoderIdx) == 0) {
									LogUtils.v(TAG, databuf[decoderIdx].length + " bytes decoded to " + y.length + " Y bytes.");
									EventCenter.notifyEvent(IVideoEvent.class, 4149, y, u, v, decoderIdx);
								}
							}
							// first packet
							int videolen = (vmsg.P2.content & 0x7fffffff) >>> 12;
							// A first packet longer than its stated frame drops the buffer, so
							// continuation packets are ignored until the next first packet.
							if (vmsg.P3.content == null || vmsg.P3.content.length > videolen) {
								databuf[decoderIdx] = null;
								continue;
							}
							databuf[decoderIdx] = new byte[videolen];
							System.arraycopy(vmsg.P3.content, 0, databuf[decoderIdx], 0, vmsg.P3.content.length);
						} else if (databuf[decoderIdx] != null) {
							int offset = (vmsg.P2.content & 0x7fffffff) >>> 12;
							// Written as offset > length - size so the bounds check cannot
							// overflow; packets outside the buffer are dropped.
							if (vmsg.P3.content == null || offset > databuf[decoderIdx].length - vmsg.P3.content.length) {
								continue;
							}
							System.arraycopy(vmsg.P3.content, 0, databuf[decoderIdx], offset, vmsg.P3.content.length);
						}

					} catch (IUserManager.UserNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Sends one packet from sendQueue for each message whose what is SEND_HANDLER_SENDMSG; other
	 * codes are logged and ignored.
	 */
	private class SentHandler extends Handler {

		public SentHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what != SEND_HANDLER_SENDMSG) {
				LogUtils.w(TAG, "can not handle message " + msg.what);
				return;
			}

			LogUtils.d(TAG, sendQueue.size() + " packets left in video send queue.");

			BMOutMsgVideo outmsg = sendQueue.poll();

			sendRequest(outmsg);
		}

	}

	private Handler videoFileTimeoutHandler = new Handler();
	/**
	 * Rollover: stopping sends the finished file, then a new recording starts with the same public
	 * flag, so long recordings become 30-second files.
	 */
	private Runnable wrapVidelFile = new Runnable() {
		@Override
		public void run() {
			stopRecordingVideoFile();
			startRecordingVideoFile(isPubVideoFile);
		}
	};

	/**
	 * Prepares and starts the recorder on a background thread; a failed prepare leaves
	 * mediaRecorder null and the camera locked again.
	 */
	private class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			// A stop waits until the recorder is prepared and started.
			synchronized (VideoManager.this) {
				if (prepareVideoRecorder()) {
					mediaRecorder.start();
					lastRecordingStartTimestamp = System.currentTimeMillis();
					// Posted from this background thread, the rollover still runs on the handler's
					// own thread.
					videoFileTimeoutHandler.postDelayed(wrapVidelFile, VIDEOFILE_TIMEOUT);
					return true;
				} else {
					if (mediaRecorder != null) {
						mediaRecorder.reset();
						mediaRecorder.release();
						mediaRecorder = null;
						camera.lock();
					}
					return false;
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
				Log.d(TAG, "MediaRecorder started");
		}
	}

	/**
	 * Builds a recorder on the open camera in the order MediaRecorder needs: camera, orientation,
	 * sources, profile, output file, then prepare.
	 */
	private boolean prepareVideoRecorder() {

		if (camera == null) { // closed before this task ran, or no camera: nothing to record from
			return false;
		}

		mediaRecorder = new MediaRecorder();

		// Step 1: Unlock and set camera to MediaRecorder
		camera.unlock();
		mediaRecorder.setCamera(camera);

		// Step 1.1: Set orientation to portrait
		mediaRecorder.setOrientationHint(270);

		// Step 2: Set sources
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: we use the CamcorderProfile to get the quality
		mediaRecorder.setProfile(profile);

		// Step 4: set file path
		String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		videoFile = new File(FileUtils.getImageFilePath(fileName + ".mp4"));
		if (videoFile.exists()) {
			videoFile.delete();
		}
		mediaRecorder.setOutputFile(videoFile.getPath());

		// Step 5: Prepare configured MediaRecorder
		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
			return false;
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
			return false;
		}
		return true;
	}

}
