/*
 * Operations of the tools manager: a network round-trip test, requests that change the current
 * user's own room data or accept settings on the server, and access to local tools settings.
 */
package com.torretor.bmcore.manager.tools;

import com.torretor.bmcore.manager.IManager;
import com.torretor.common.util.ToolsConfig;

public interface IToolsManager extends IManager {
	void testNet();

	void requestChangeIcon(int iconIndex);

	void requestAutoMsg(String autoMsg);

	void requestSwitchHands();

	void requestShowMySelf(boolean show);

	void requestSetupAcceptText(boolean accept);

	void requestSetupAcceptVoice(boolean accept);

	void requestSetupAcceptPM(boolean accept);

	ToolsConfig getToolsConfig();
}
