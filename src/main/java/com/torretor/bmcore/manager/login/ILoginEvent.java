/*
 * Listener contract for login outcomes. Success carries no data, failure carries the error
 * message, under event ids 4103 and 4104.
 */
package com.torretor.bmcore.manager.login;

import com.torretor.bmcore.protocol.message.in.BMInMsgError;
import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

public interface ILoginEvent extends IEventListener{
	@EventID(id = 4103)
	void onLoginSuccess();
	@EventID(id = 4104)
	void onLoginFailed(BMInMsgError error);
}
