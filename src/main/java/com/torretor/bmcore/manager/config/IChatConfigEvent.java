/*
 * Listener contract for chat config and warrant loading: each constant is bound by @EventID to the
 * method EventCenter calls when that ID is notified, with the notify arguments matching its
 * parameters. ConfigManager sends the request, success and failed events; the warrant events are
 * not sent from ConfigManager.
 */
package com.torretor.bmcore.manager.config;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

/**
 * ChatConfig 相关的事件
 */
public interface IChatConfigEvent extends IEventListener {
	
	/**ChatConfig 开始加载 */
	static final int ON_LOAD_CHATCONFIG_REQUEST     	= 4;
	@EventID(id = ON_LOAD_CHATCONFIG_REQUEST)
	public void onLoadConfigRequest();

	/**ChatConfig 加载成功 */
	static final int ON_LOAD_CHATCONFIG_SUCCESS     	= 5;
	@EventID(id = ON_LOAD_CHATCONFIG_SUCCESS)
	public void onLoadConfigSuccess();
	
	/** ChatConfig 加载失败 */
	static final int ON_LOAD_CHATCONFIG_FAILED      	= 6;
	/**
	 * errCode is a non-zero postConfig result or the client chat-config connect code; errMsg comes
	 * from ErrorCode or from the chat config's own description.
	 */
	@EventID(id = ON_LOAD_CHATCONFIG_FAILED)
	public void onLoadConfigFailed(int errCode, String errMsg);
	
	/**Warrant 开始加载 */
	static final int ON_LOAD_WARRANT_REQUEST     		= 7;
	@EventID(id = ON_LOAD_WARRANT_REQUEST)
	public void onLoadWarrantRequest();
	
	/**Warrant 加载成功 */
	static final int ON_LOAD_WARRANT_SUCCESS     		= 8;
	@EventID(id = ON_LOAD_WARRANT_SUCCESS)
	public void onLoadWarrantSuccess();
	
	/**Warrant 加载失败 */
	static final int ON_LOAD_WARRANT_FAILED     		= 9;
	@EventID(id = ON_LOAD_WARRANT_FAILED)
	public void onLoadWarrantFailed(int errCode, String errMsg);	
	
	/**Warrant 过期 */
	static final int ON_LOAD_WARRANT_OUTDATE     		= 18;
	@EventID(id = ON_LOAD_WARRANT_OUTDATE)
	public void onLoadWarrantOutdate(int errCode, String errMsg);	
}
