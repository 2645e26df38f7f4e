/*
 * Stand-in for com.aliyun.logsdk.LogException of the Aliyun Log Service Android SDK (2016
 * pre-release), which is not obtainable. Only what LogUtils uses.
 */
package com.aliyun.logsdk;

/**
 * Thrown when a log group cannot be posted.
 */
public class LogException extends Exception {

    public LogException(String message) {
        super(message);
    }

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }
}
