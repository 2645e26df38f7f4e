/*
 * Stand-in for com.aliyun.logsdk.LogGroup of the Aliyun Log Service Android SDK (2016
 * pre-release), which is not obtainable. Only what LogUtils uses.
 */
package com.aliyun.logsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs sharing a topic and source, posted together.
 */
public class LogGroup {

    final String topic;
    final String source;
    final List<Log> logs = new ArrayList<Log>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public synchronized void PutLog(Log log) {
        logs.add(log);
    }
}
