/*
 * Stand-in for com.aliyun.logsdk.LOGClient of the Aliyun Log Service Android SDK (2016
 * pre-release), which is not obtainable. Only what LogUtils uses. PostLog sends the group as
 * plain JSON (no signing) to "http://<endpoint>/logstores/<logStore>".
 */
package com.aliyun.logsdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts log groups to a log store of a project.
 */
public class LOGClient {

    private final String endpoint;
    private final String accessKeyId;
    /**
     * Stored but never read: the real Log Service authenticates each request with a signature
     * computed from this secret, which PostLog never sends.
     */
    private final String accessKeySecret;
    private final String project;

    public LOGClient(String endpoint, String accessKeyId, String accessKeySecret, String project) {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.project = project;
    }

    public void PostLog(LogGroup logGroup, String logStore) throws LogException {
        byte[] body;
        int posted;
        try {
            JSONArray logs = new JSONArray();
            synchronized (logGroup) {
                for (Log log : logGroup.logs) {
                    JSONObject item = new JSONObject();
                    for (Map.Entry<String, String> e : log.contents.entrySet()) {
                        item.put(e.getKey(), e.getValue());
                    }
                    logs.put(item);
                }
                posted = logGroup.logs.size();
            }
            JSONObject group = new JSONObject();
            group.put("__topic__", logGroup.topic);
            group.put("__source__", logGroup.source);
            group.put("__logs__", logs);
            body = group.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new LogException("Cannot serialize log group", e);
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + endpoint + "/logstores/" + logStore).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-log-project", project);
            conn.setRequestProperty("x-log-accesskeyid", accessKeyId);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new LogException("PostLog failed with HTTP " + code);
            }
            // Drop what was sent; logs added meanwhile stay for the next post.
            synchronized (logGroup) {
                logGroup.logs.subList(0, posted).clear();
            }
        } catch (IOException e) {
            throw new LogException("PostLog failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
