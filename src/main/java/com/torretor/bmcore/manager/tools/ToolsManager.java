/*
 * Sends tool-related requests to the server and reports the network test delay. The network test
 * stores the send time, and when a BMO_TESTNET reply reaches onReceive it publishes the elapsed
 * time to IToolsEvent listeners. The icon, auto-message, switch-hands and show requests all
 * rebuild the same 32-bit user data word: they read the current user's cached value through the
 * room and user managers, change their own bits and send the whole word back. The low 16 bits hold
 * the icon index, and bits 0x00010000, 0x00020000 and 0x00040000 are single flags. The accept
 * requests send a setup type code with 1 or 0. toolsConfig exists only between init and uninit.
 */
package com.torretor.bmcore.manager.tools;

import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.manager.room.IChatRoomManager;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmcore.model.user.User;
import com.torretor.bmcore.protocol.Order;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.bmcore.protocol.message.out.BMOutMsgChangeUserData1;
import com.torretor.bmcore.protocol.message.out.BMOutMsgSetup;
import com.torretor.bmcore.protocol.message.out.BMOutMsgTestNet;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.ToolsConfig;

public class ToolsManager extends BaseManager implements IToolsManager {
	/**
	 * Epoch milliseconds of the latest testNet send. A second call before the first reply
	 * overwrites it, so that reply is measured from the later send.
	 */
	private long testNetSendTime;
	/**
	 * 用户关于各种工具的设置
	 */
	public ToolsConfig toolsConfig;

	/**
	 * Setup type codes sent in BMOutMsgSetup to choose which accept setting the 1 or 0 value
	 * applies to.
	 */
	public static final int SETUP_ACCEPT_VOICE = 0x0b;

	public static final int SETUP_ACCEPT_TEXT = 0x0c;

	public static final int SETUP_ACCEPT_PM = 0x0d;

	@Override
	protected void init() {
		super.init();
		// requestAutoMsg writes into this object and getToolsConfig returns it, so both need init
		// to have run first; after uninit getToolsConfig returns null.
		toolsConfig = new ToolsConfig();
	}

	@Override
	protected void uninit() {
		super.uninit();
		toolsConfig = null;
	}

	@Override
	public void testNet() {
		BMOutMsgTestNet msg = new BMOutMsgTestNet();
		sendRequest(msg);

		// record time
		testNetSendTime = System.currentTimeMillis();
	}

	private void onTestNet() {
		long endTime = System.currentTimeMillis();
		// Elapsed time is reply arrival minus the recorded send time; for example, a send at 1000
		// and a reply at 1240 give 240 ms. The id 8213 matches the EventID on
		// IToolsEvent.onTestNet.
		EventCenter.notifyEvent(IToolsEvent.class, 8213, (endTime - testNetSendTime));
	}

	@Override
	public void requestChangeIcon(int iconIndex) {
		BMOutMsgChangeUserData1 outMsg = new BMOutMsgChangeUserData1();
		IChatRoomManager roomManager = ManagerProxy.getManager(IChatRoomManager.class);
		IUserManager userManager = ManagerProxy.getManager(IUserManager.class);
		// The room sequence number serves as this user's uid, both for the cache lookup and in the
		// outgoing message.
		int myUid = roomManager.getSequenceInRoom();
		User myUser = userManager.getUserMsg(myUid);
		int userData1 = myUser.getUserDefined1();
		// The mask keeps the upper 16 flag bits and clears the low 16 for the icon. For example,
		// 0x00050007 with iconIndex 3 becomes 0x00050003. iconIndex is expected to fit in 16 bits,
		// since larger values would also set upper bits.
		userData1 &= 0xFFFF0000;
		userData1 |= iconIndex;
		outMsg.setP1MyUidInRoom(myUid);
		outMsg.setP2UserData1(userData1);
		sendRequest(outMsg);
		// Kept for the next login, which sends it as ExtData1.
		ManagerProxy.getManager(IConfigManager.class).saveUserIcon(iconIndex);
	}

	@Override
	public void requestAutoMsg(String autoMsg) {
		BMOutMsgChangeUserData1 outMsg = new BMOutMsgChangeUserData1();
		IChatRoomManager roomManager = ManagerProxy.getManager(IChatRoomManager.class);
		IUserManager userManager = ManagerProxy.getManager(IUserManager.class);
		int myUid = roomManager.getSequenceInRoom();
		User myUser = userManager.getUserMsg(myUid);
		int userData1 = myUser.getUserDefined1();
		// The text is kept locally before sending. Only whether text is present is sent, as bit
		// 0x00010000: set for non-empty text and cleared for null or empty text.
		toolsConfig.setAutoMsgContent(autoMsg);

		if (autoMsg == null || autoMsg.length() == 0)
			userData1 &= (~0x00010000);
		else
			userData1 |= 0x00010000;

		outMsg.setP1MyUidInRoom(myUid);
		outMsg.setP2UserData1(userData1);
		sendRequest(outMsg);
	}

	@Override
	public void requestSwitchHands() {
		BMOutMsgChangeUserData1 outMsg = new BMOutMsgChangeUserData1();
		IChatRoomManager roomManager = ManagerProxy.getManager(IChatRoomManager.class);
		IUserManager userManager = ManagerProxy.getManager(IUserManager.class);
		int myUid = roomManager.getSequenceInRoom();
		User myUser = userManager.getUserMsg(myUid);
		int userData1 = myUser.getUserDefined1();
		// XOR flips bit 0x00020000 relative to the locally cached value. Each call therefore
		// reverses whatever state the cache currently holds.
		userData1 ^= 0x00020000;
		outMsg.setP1MyUidInRoom(myUid);
		outMsg.setP2UserData1(userData1);
		sendRequest(outMsg);
	}

	@Override
	public void requestShowMySelf(boolean show) {
		BMOutMsgChangeUserData1 outMsg = new BMOutMsgChangeUserData1();
		IChatRoomManager roomManager = ManagerProxy.getManager(IChatRoomManager.class);
		IUserManager userManager = ManagerProxy.getManager(IUserManager.class);
		int myUid = roomManager.getSequenceInRoom();
		User myUser = userManager.getUserMsg(myUid);
		int userData1 = myUser.getUserDefined1();

		if (!show) {
			// Bit 0x00040000 is cleared to hide and set to show, and all other bits are sent
			// unchanged.
			userData1 &= ~0x00040000;
		} else {
			userData1 |= 0x00040000;
		}
		outMsg.setP1MyUidInRoom(myUid);
		outMsg.setP2UserData1(userData1);
		sendRequest(outMsg);
	}

	@Override
	public void requestSetupAcceptText(boolean accept) {
		BMOutMsgSetup outMsg = new BMOutMsgSetup();
		outMsg.setP1Type(SETUP_ACCEPT_TEXT);
		if (accept)
			outMsg.setP2Value(1);
		else
			outMsg.setP2Value(0);
		sendRequest(outMsg);
	}

	@Override
	public void requestSetupAcceptVoice(boolean accept) {
		BMOutMsgSetup outMsg = new BMOutMsgSetup();
		outMsg.setP1Type(SETUP_ACCEPT_VOICE);
		if (accept)
			outMsg.setP2Value(1);
		else
			outMsg.setP2Value(0);
		sendRequest(outMsg);
	}

	@Override
	public void requestSetupAcceptPM(boolean accept) {
		BMOutMsgSetup outMsg = new BMOutMsgSetup();
		outMsg.setP1Type(SETUP_ACCEPT_PM);
		if (accept)
			outMsg.setP2Value(1);
		else
			outMsg.setP2Value(0);
		sendRequest(outMsg);
	}

	@Override
	protected void onReceive(int msgID, BMInMsg msg) {
		// Only the test reply is handled, and its body is ignored because the delay comes from
		// local timestamps.
		switch (msgID) {
		case Order.BMO_TESTNET:
			onTestNet();
			break;
		}
	}

	@Override
	public ToolsConfig getToolsConfig() {
		return this.toolsConfig;
	}
}
