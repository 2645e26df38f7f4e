/*
 * Lists what the video manager offers: opening, switching and closing the local camera on a
 * preview surface, recording video files marked public or not, and asking for, showing and
 * releasing another user's personal video by uid. The approval request can fail with the message
 * manager's send exceptions.
 */
package com.torretor.bmcore.manager.video;

import android.view.SurfaceView;

import com.torretor.bmcore.manager.IManager;
import com.torretor.bmcore.manager.chat.IMessageManager;
import com.torretor.bmcore.manager.user.IUserManager;

public interface IVideoManager extends IManager {
	boolean startCameraAndPreview(SurfaceView surfaceView);
	void stopCamera();
	boolean isRecordingVideoFile();
	public void setRecordingVideoFile(boolean isRecording);
	void switchCamera();

	void requestStartCamera();
	void requestStopCamera();
	boolean startRecordingVideoFile(boolean isPublic);
	boolean stopRecordingVideoFile();

	void askShowPersonalVideoApproval(int uid) throws IMessageManager.IllegalMessagePropertyException, IMessageManager.FrequentlySendMessageException;
	void requestReleasePersonalVideo(int uid) throws IUserManager.UserNotFoundException;
	void requestShowPersonalVideo(int uid) throws IUserManager.UserNotFoundException;
}
