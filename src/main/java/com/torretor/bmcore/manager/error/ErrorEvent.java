/*
 * Listener contract for error notifications, dispatched under event id 12288 with a numeric code
 * and a detail string.
 */
package com.torretor.bmcore.manager.error;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface ErrorEvent extends IEventListener {
	@EventID(id=12288)
	void onError(int code, String detail);
}
