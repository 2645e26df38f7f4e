/*
 * Holds the current user's login state for the whole process: nickname, password, warrant, extra
 * data, uid, level values and a logged-in flag. getInstance creates the single instance on first
 * use. releaseInstance drops it, so the next getInstance starts over from the defaults: not logged
 * in and empty strings. Only these two static methods are synchronized; reads and writes of the
 * fields are not.
 */
package com.torretor.bmcore.model;

import com.loopj.android.http.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 自定义单例类
 * 
 */
public class LoginInfo {

	private static LoginInfo instance;
	private boolean isLogin = false;
	private String nickName = "";
	private String password = "";
	private String warrant = "";
    private String extData2 = "";
	private int uid;
	public int level;
	public int levelScope;
	public int experience;

	private LoginInfo() {
	}

	public static synchronized LoginInfo getInstance() {
		if (instance == null)
			instance = new LoginInfo();
		return instance;
	}

	public static synchronized void releaseInstance() {
		instance = null;
	}

	public String getNickName() {
		return nickName;
	}

	public String getWarrant() {
		return warrant;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setWarrant(String warrant) {
		this.warrant = warrant;
	}

	public String getPassword() {
		return password;
	}
	
	 /**
	  * Encodes the UTF-8 bytes of the password with flag 0, then trims surrounding whitespace such
	  * as a trailing line break. Returns null only when UTF-8 is reported as unsupported.
	  */
	 public String getBase64Password() {
         try {
             return Base64.encodeToString(password.getBytes("UTF-8"), 0).trim();
         } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
         }
		 return null;
	 }

	 /**
	  * Returns the stored password unchanged, the same value as getPassword.
	  */
	 public String getEncryptedPassword(){
	     return password;
	 }
	 
	public void setPassword(String password) {
		this.password = password;
	}

	public int getUid() {
	    return uid;
	}

    public void setUid(int uid) {
        this.uid = uid;
    }

	public String getExtData2() {
		return extData2;
	}

	public void setExtData2(String extData2) {
		this.extData2 = extData2;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
}
