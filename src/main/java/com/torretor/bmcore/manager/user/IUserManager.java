/*
 * Lookup of room users by their in-room uid, plus lists of displayed and talking users, the
 * current user, cache clearing and acceptance of a request by uid. A failed lookup through getUser
 * is reported by throwing UserNotFoundException.
 */
package com.torretor.bmcore.manager.user;

import com.torretor.bmcore.manager.IManager;
import com.torretor.bmcore.model.BMClientException;
import com.torretor.bmcore.model.user.User;

import java.util.List;

public interface IUserManager extends IManager {
	void acceptVpmRequest(int uid);

	/**
	 * 从当前好友列表中获取指定uid的用户对象。<br>
	 * 注意：不能从缓存中取用户对象
	 */
	User getUser(int uidInRoom) throws UserNotFoundException;

	/**
	 * Unlike getUser, this declares no exception, and ToolsManager uses its result directly
	 * without a null check.
	 */
	User getUserMsg(int uidInRoom);

	List<User> getDisplayedUserList();

	/**
	 * 获取正在参加话题的用户
	 */
	List<User> getTalkingUser();

	/**
	 * 获取当前用户对象
	 */
	User getMe();

	void clearCache();

	public class UserNotFoundException extends BMClientException {
		public UserNotFoundException(String msg) {
			super(msg);
		}
	}
}
