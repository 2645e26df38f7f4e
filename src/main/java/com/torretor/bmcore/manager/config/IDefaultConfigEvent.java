/*
 * Listener events for default config loading: ConfigManager sends REQUEST before the HTTP call,
 * then SUCCESS, or FAILED with an error code and message. IDs 1 to 3 do not overlap the chat
 * config IDs.
 */
package com.torretor.bmcore.manager.config;

import com.torretor.common.event.EventID;
import com.torretor.common.event.IEventListener;

/**
 * DefaultConfig 相关的事件
 */
public interface IDefaultConfigEvent extends IEventListener {
	
	/**DefaultConfig 开始加载 */
	static final int ON_LOAD_DEFAULTCONFIG_REQUEST     = 1;
	@EventID(id = ON_LOAD_DEFAULTCONFIG_REQUEST)
	public void onLoadDefaultConfigRequest();

	/**DefaultConfig 加载成功 */
	static final int ON_LOAD_DEFAULTCONFIG_SUCCESS     = 2;
	@EventID(id = ON_LOAD_DEFAULTCONFIG_SUCCESS)
	public void onLoadDefaultConfigSuccess();
	
	/** DefaultConfig 加载失败 */
	static final int ON_LOAD_DEFAULTCONFIG_FAILED      = 3;
	@EventID(id = ON_LOAD_DEFAULTCONFIG_FAILED)
	public void onLoadDefaultConfigFailed(int errCode, String errMsg);
	
}
