/*
 * Contract for the login service: login info, logging in and out with a message, a warrant
 * request, login state, and the current location with its country, admin-area and city names.
 */
package com.torretor.bmcore.manager.login;

import android.location.Location;

import com.torretor.bmcore.manager.IManager;
import com.torretor.bmcore.model.LoginInfo;

public interface ILoginManager extends IManager {

	public LoginInfo getLoginInfo();

	public void login();

	public void logout(String msg);

	public void performWarrantRequest();

	public boolean isLogin();

	public String getCountryName();

	public String getAdminAreaName();

	public String getCityName();

	public Location getLocation();

}
