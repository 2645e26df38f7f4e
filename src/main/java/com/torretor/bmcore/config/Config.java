package com.torretor.bmcore.config;

import android.text.TextUtils;

import com.torretor.common.util.ColorsUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parse configuration from XML.<br>
 * This class parses configuration and stores the values into map. Subclasses
 * can override the handling to do more complicated parsing.
 * 
 */
public abstract class Config {

	// Configuration error
	public static final String DEFAULT_ENCODING = "utf-8";
	public static final String ERROR_NUMBER = "ErrorNumber";
	public static final String ERROR_DESCRIPTION = "ErrorDescription";

	/**
	 * Tag name for logging
	 */
	protected final String TAG = this.getClass().getSimpleName();

	/**
	 * Store the configuration values
	 */
	protected Map<String, String> configMap;
	protected List<String> keyList;
	
	protected Config() {
		configMap = new HashMap<String, String>();
		keyList = new ArrayList<String>();
		
		keyList.add(DEFAULT_ENCODING);
		keyList.add(ERROR_NUMBER);
		keyList.add(ERROR_DESCRIPTION);
	}

	public boolean containsKey(String name) {
		return keyList.contains(name);
	}

	public String getConfigStringValue(String name) {
		return configMap.get(name);
	}

	public URL getConfigUrl(String name) {
		try {
			return new URL(getConfigStringValue(name));
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	public int getConfigColor(String name) {
		return ColorsUtils.getColor("#" + getConfigStringValue(name));
	}

	public int getConfigIntValue(String name) {
		int retval = -1;
		try {
			if(TextUtils.isEmpty(getConfigStringValue(name))) {
				return retval;
			}
			retval = Integer.parseInt(getConfigStringValue(name));
		} catch (Exception e) {
			// Not a number: fall back to -1
		}
		return retval;
	}
	
	public boolean getConfigBooleanValue(String name, boolean defaultValue) {
		try {
			String value = getConfigStringValue(name);
			
			if(TextUtils.isEmpty(value)) {
				return defaultValue;
			}
			
			if (Integer.parseInt(value) == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
		}
		
		return defaultValue;
	}

	public int getErrorCode() {
		if (configMap.containsKey(ERROR_NUMBER)) {
			return getConfigIntValue(ERROR_NUMBER);
		} else {
			return 0;
		}
	}

	public String getErrorDesp() {
		return getConfigStringValue(ERROR_DESCRIPTION);
	}

	/**
	 * Do something before we do config-parsing.
	 * 
	 * @param name
	 *            the name of the config to check
	 * 
	 * @param value
	 *            the value of the configuration
	 * @return Processed configuration string.
	 */
	protected abstract String preConfig(String name, String value);

	/**
	 * Do something after we do XML-parsing.
	 * 
	 * @return 0 if no error occurs, other for error.
	 */
	public abstract int postConfig();
	
	/**
	 * Handles one configuration element.
	 * 
	 * @param name
	 * @param attrs
	 * @param preConfigValue
	 */
	public abstract void handleConfig(String name, 
			Map<String, String> attrs, String preConfigValue);

}
