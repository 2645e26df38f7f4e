/*
 * Stand-in for com.aliyun.logsdk.Log of the Aliyun Log Service Android SDK (2016 pre-release),
 * which is not obtainable. Only what LogUtils uses.
 */
package com.aliyun.logsdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log entry: ordered key/value contents.
 */
public class Log {

    final Map<String, String> contents = new LinkedHashMap<String, String>();

    public Log() {
    }

    public void PutContent(String key, String value) {
        contents.put(key, value);
    }
}
