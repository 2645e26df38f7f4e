/*
 * Holds a static auto-scroll switch, on by default and shared process-wide, and a per-instance
 * auto-message text starting empty.
 */
package com.torretor.common.util;

public class ToolsConfig {
	public static boolean isAutoScroll = true;	//滚动
	private String autoMsgContent;		//自动发信内容
	
	public ToolsConfig() {
		autoMsgContent = "";
	}
	
	public String getAutoMsgContent() {
		return autoMsgContent;
	}
	
	public void setAutoMsgContent(String content) {
		autoMsgContent = content;
	}
}
