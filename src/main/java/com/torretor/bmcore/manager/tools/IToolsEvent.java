/*
 * Callback carrying the delay, in milliseconds, of the network test under event 8213.
 */
package com.torretor.bmcore.manager.tools;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface IToolsEvent extends IEventListener {
	@EventID(id = 8213)
	public void onTestNet(long deltaTime);
}
