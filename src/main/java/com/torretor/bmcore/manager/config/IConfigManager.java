/*
 * Contract for site and login configuration, implemented by ConfigManager. Callers set or load
 * server and site, request the default config, then request the chat config, whose HTTPS port
 * comes from the default config, so the two must run in that order. Outcomes arrive as
 * IDefaultConfigEvent and IChatConfigEvent notifications rather than return values.
 */
package com.torretor.bmcore.manager.config;

import com.torretor.bmcore.config.ChatConfig;
import com.torretor.bmcore.config.DefaultConfig;
import com.torretor.bmcore.manager.IManager;
import com.torretor.common.util.TextConfig;
import com.torretor.common.util.pref.Preference;

/**
 * getDefaultConfig returns the object in use at call time; each default config load and each
 * clearCache swaps in a new one.
 */
public interface IConfigManager extends IManager {

	/**
	 * 设置服务器名.
	 */
	void setServer(String server);
	
	/**
	 * 设置站点名.
	 */
	void setSite(String site);

	/**
	 * 设置登陆的密码
	 */
	void setLoginPass(String loginPass);
	
	/**
	 * 设置登陆用户名
	 */
	void setLoginName(String loginName);
	
	/**
	 * 缓存登陆语言.
	 */
	void setLanguage(String language);
	
	/**
	 * 返回设置的语言
	 */
	String getLanguage();
	
	/**
	 * 清除关联的缓存数据.
	 */
	void clearCache();
	
	/**
	 * 清除关联的缓存数据
	 * 部分缓存的值无法清除,如果有switch清除请使用此方法
	 */
	void clearCache(boolean existFavoutitedSite);
	
	/**
	 * 当前的VCenter名
	 */
	String getBmServerName();
	
	/**
	 *  当前的站点名
	 */
	String getBmSiteName();
	
	/**
	 *  当前的在线人数
	 */
	int getCurrentOnlineUserCount();
	
	/**
	 * BMChat自动连接URL.
	 */
	boolean autoConnect();
	
	/**
	 * BMChat自动登录.
	 */
	boolean autoLogin();
	
	/**
	 * 缓存登陆用户名、密码和权证.
	 */
	void saveLoginInfo(String name, String passwd, String warrant); 
	
	/**
	 * 保存用户图像
	 */
	void saveUserIcon(int iconId);
	
	/**
	 * 获取用户图像
	 */
	int getUserIcon();
	
	/**
	 * 请求加载DefaultConfig.
	 */
	void performDefaultConfigRequest(String bmServer);

	/**
	 * 请求登陆ChatConfig.
	 */
	void performChatConfigRequest(String loginName, String loginPass);	
	
	/**
	 * 获取ChatConfig.
	 */
	ChatConfig getChatConfig();
	
	/**
	 * 获取DefaultConfig.
	 */
	DefaultConfig getDefaultConfig();
	
	/*
	 * 获取文显配置
	 */
	TextConfig getTextSettingConfig();

	/*
	 * 文显配置
	 */
	void performTextSettingConfig(TextConfig textConfig);
	
	/*
	 * 获取喜好 Preference
	 */
	Preference getFavouritedPreference();
	
}
