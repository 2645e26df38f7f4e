/*
 * Listener events for another user's personal video starting and stopping, and for each decoded
 * frame, delivered as Y, U and V planes with its decoder index.
 */
package com.torretor.bmcore.manager.video;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface IVideoEvent extends IEventListener {
	@EventID(id = 4145)
	public void onStartShowPersonalVideo(int uid);
	@EventID(id = 4146)
	public void onStopShowPersonalVideo(int uid);

	@EventID(id = 4149)
	public void onRenderVideo(byte[] y, byte[] u, byte[] v, int decoderIdx);
}
