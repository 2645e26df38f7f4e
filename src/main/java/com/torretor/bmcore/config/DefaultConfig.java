/*
 * Holds site-level defaults taken from configuration elements. The constructor registers the
 * accepted keys. handleConfig appends each Language element's text to an ordered list, turns each
 * Proxy element's attributes into a ProxyEntry, and stores every other name in configMap. The
 * getters read these stores back, and the two lists are returned directly, so callers share and
 * can modify them.
 */
package com.torretor.bmcore.config;

import com.torretor.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultConfig extends Config {
	
	public static final String SITE_NAME = "sSiteName";
	public static final String HTTPS_PORT = "iHTTPSPort";
	public static final String LOGO_IMAGE = "sLogoImage";
	public static final String LOGO_URL = "sLogoURL";
	public static final String COPY_RIGHT_TEXT = "sCopyrightText";
	public static final String BODY_COLOR = "sBodyColor";
	public static final String LOGIN_BACKGROUND = "sLoginBackground";
	public static final String LOGIN_TEXTCOLOR = "sLoginText";
	public static final String SUPPORT_LANGUAGE = "Language";
	public static final String ONLINE_USERS = "iOnlineUsers";
	/**
	 * This key has the same text as ChatConfig.SUPPORT_MAIL, just as LANGUAGE matches
	 * ChatConfig.LANGUAGE.
	 */
	public static final String EMAIL_CONTACT_US = "sContactUs";
	public static final String OP_FROM = "iOPFrom";
	public static final String OP_TO = "iOPTo";
	public static final String LANGUAGE = "sLanguage";
	public static final String PROXY_ENTRY = "Proxy";
	public static final String GUEST_CAN_SELECT_COLOR = "bSelectColor";
	public static final String GUEST_DEFAULT_COLOR = "sTextColor";
	
	private List<String> supportLanguage = new ArrayList<String>();

	private List<ProxyEntry> proxyEntries = new ArrayList<ProxyEntry>();
	
	/**
	 * ProxyEntry is a non-static inner class built only from element attributes; an attribute that
	 * is absent leaves its field null.
	 */
	public class ProxyEntry {
		private String shortName;
		private String name;
		private String server;
		
		ProxyEntry(Map<String, String> params) {
			this.shortName = params.get("ShortName");
			this.name = params.get("Name");
			this.server = params.get("Server");
		}
		
		public String getShortName() {
			return shortName;
		}
		
		public String getName() {
			return name;
		}
		
		public String getServer() {
			return server;
		}
	}
	
	public DefaultConfig() {
		keyList.add(SITE_NAME);
		keyList.add(HTTPS_PORT);
		keyList.add(LOGO_IMAGE);
		keyList.add(LOGO_URL);
		keyList.add(COPY_RIGHT_TEXT);
		keyList.add(BODY_COLOR);
		keyList.add(LOGIN_BACKGROUND);
		keyList.add(LOGIN_TEXTCOLOR);
		keyList.add(SUPPORT_LANGUAGE);
		keyList.add(ONLINE_USERS);
		keyList.add(EMAIL_CONTACT_US);
		keyList.add(OP_FROM);
		keyList.add(OP_TO);
		keyList.add(LANGUAGE);
		keyList.add(PROXY_ENTRY);
		keyList.add(GUEST_CAN_SELECT_COLOR);
		keyList.add(GUEST_DEFAULT_COLOR);
	}
	
	public List<String> getSupportLanguages() {
		return supportLanguage;
	}

	public String getDefaultLanguage() {
		return getConfigStringValue(LANGUAGE);
	}
	
	@Override
	protected String preConfig(String name, String value) {
		return null;
	}

	@Override
	public void handleConfig(String name, Map<String, String> attrs,
			String preConfigValue) {
		if (SUPPORT_LANGUAGE.equals(name)) {
			// Order is preserved and duplicates are kept, so the list mirrors the element
			// sequence.
			supportLanguage.add(preConfigValue);
		} else if (PROXY_ENTRY.equals(name)) {
			// Proxy entries read only the attributes map; the element's text value is ignored.
			proxyEntries.add(new ProxyEntry(attrs));
		} else {
			LogUtils.i(TAG, "defaultConfig item: %s = %s", name, preConfigValue);
			configMap.put(name, preConfigValue);
		}
	}
	
	@Override
	public int postConfig() {
		return getErrorCode();
	}
	
	public String getSiteName() {
		return getConfigStringValue(SITE_NAME);
	}
	
	public int getLoginBgColor() {
		return getConfigColor(LOGIN_BACKGROUND);
	}
	
	public int getLoginFgColor() {
		return getConfigColor(LOGIN_TEXTCOLOR);
	}
	
	public String getLogoImage() {
		return getConfigStringValue(LOGO_IMAGE);
	}
	
	public String getLogoURL() {
		return getConfigStringValue(LOGO_URL);
	}
	
	public String getCopyRightText() {
		return getConfigStringValue(COPY_RIGHT_TEXT);
	}

	public int getHttpsPort() {
		// An absent or non-numeric value reads as -1, which falls back to 443; for example, 8443
		// is returned as 8443, and 0 passes the check.
		return getConfigIntValue(HTTPS_PORT) >= 0 ? getConfigIntValue(HTTPS_PORT) : 443;
	}
	
	public boolean guestCanSelectColor() {
		// A missing or non-numeric value yields true, the value 0 yields false, and any other
		// integer yields true.
		return getConfigBooleanValue(GUEST_CAN_SELECT_COLOR, true);
	}
	
	public String getMeGuestDefaultColor() {
		return getConfigStringValue(GUEST_DEFAULT_COLOR);
	}
	
	public ProxyEntry getProxyEntry(int position) {
		// The position follows the order in which Proxy elements arrived, and an out-of-range
		// position throws IndexOutOfBoundsException.
		return proxyEntries.get(position);
	}
	
	public List<ProxyEntry> getProxyEntries() {
		return proxyEntries;
	}
}
