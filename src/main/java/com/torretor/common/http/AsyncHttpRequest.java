/*
 * Runs one HTTP request on its own AsyncHttpClient and passes each outcome to a list of
 * AsyncHttpRequestHandler callbacks. Setters and the param methods configure the client and params
 * first; get or post then calls start. start either streams the body into filePath plus ".tmp" and
 * renames it to filePath on success, or buffers it in responseData. With a file path, get can skip
 * the network when the file already exists, and start can resume a partial download by sending a
 * Range header. The client's callbacks write statusCode, response, contentLength and isLoading,
 * which the getters read back.
 */
package com.torretor.common.http;

import android.content.Context;

import com.torretor.common.util.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class AsyncHttpRequest {
	private static final String TAG = "AsyncHttpRequest";

	/**
	 * Read only by the constructors, so changing it affects requests created afterwards;
	 * AsyncHttpClient takes the value in milliseconds.
	 */
	public static int DEFAULT_TIMEOUT = 70000;

	private String url;
	private String filePath;
	private byte[] responseData;
	private HttpResponse response;
	private int statusCode;
	private AsyncHttpClient httpClient;
	/**
	 * One params object serves both cases: it becomes the query string for GET and the body for
	 * POST, unless an entity is set, which is then posted instead.
	 */
	private RequestParams params = new RequestParams();
	/**
	 * Set by start and cleared by each success, failure or cancel callback; while true, a second
	 * start is ignored unless forceReload is set.
	 */
	private boolean isLoading;
	private List<AsyncHttpRequestHandler> handlerList;
	/**
	 * Bypasses both the existing-file shortcut in get and the already-loading guard in start.
	 */
	private boolean forceReload;
	private String method = "GET";
	private HttpEntity entity;
	/**
	 * Set only for file downloads, from the response's Content-Length header, and zero when that
	 * header is absent; for a resumed download it counts only the bytes of this response.
	 */
	long contentLength = 0;
	private boolean tryResumeFileDownload = false;
	/**
	 * filePath plus ".tmp", set by start; downloaded bytes land here and move to filePath only
	 * after the size check passes.
	 */
	private String tmpFilePath;
	/**
	 * Bytes already in the temporary file when a resumed download starts, e.g. 4096; it becomes
	 * the Range start and the offset added to progress.
	 */
	private long resumeFileSize;
	private SSLSocketFactory sslSocketFactory; 
	
	private AsyncHttpRequest(String url) {
		this.url = url;
		handlerList = new ArrayList<AsyncHttpRequestHandler>();
		httpClient = new AsyncHttpClient();
		httpClient.setTimeout(DEFAULT_TIMEOUT);
		// No automatic retries; the 10000 is the pause between retries, which matters only if
		// setMaxRetriesAndTimeout raises the count.
		httpClient.setMaxRetriesAndTimeout(0, 10000);
	}
	
	private AsyncHttpRequest(String url, String userAgent) {
		this.url = url;
		handlerList = new ArrayList<AsyncHttpRequestHandler>();
		httpClient = new AsyncHttpClient();
		httpClient.setTimeout(DEFAULT_TIMEOUT);
		httpClient.setMaxRetriesAndTimeout(0, 10000);
		httpClient.setUserAgent(userAgent);
	}
	private AsyncHttpRequest(String url, SchemeRegistry schemeRegistry) {
		this.url = url;
		handlerList = new ArrayList<AsyncHttpRequestHandler>();
		httpClient = new AsyncHttpClient(schemeRegistry);
		httpClient.setTimeout(DEFAULT_TIMEOUT);
		httpClient.setMaxRetriesAndTimeout(0, 10000);
	}
	
	/**
	 * Public constructors add the caller's handler first, so it is notified before any handler
	 * added later, such as the one HttpManager adds.
	 */
	public AsyncHttpRequest(String url, AsyncHttpRequestHandler handler) {
		this(url);
		addHandler(handler);
	}
	
	public AsyncHttpRequest(String url, String userAgent, AsyncHttpRequestHandler handler) {
		this(url, userAgent);
		addHandler(handler);
	}
	
	public AsyncHttpRequest(String url, SchemeRegistry schemeRegistry, AsyncHttpRequestHandler handler) {
		this(url, schemeRegistry);
		addHandler(handler);
	}
	
	public void setTimeout(int timeout) {
	    httpClient.setTimeout(timeout);
	}
	
	public void setMaxRetriesAndTimeout(int maxRetries, int timeoutBetweenRetries) {
	    httpClient.setMaxRetriesAndTimeout(maxRetries, timeoutBetweenRetries);
	}
	
	public boolean isTryResumeFileDownload() {
        return tryResumeFileDownload;
    }

    public void setTryResumeFileDownload(boolean tryResumeFileDownload) {
        this.tryResumeFileDownload = tryResumeFileDownload;
    }

    public void addHandler(AsyncHttpRequestHandler handler) {
		handlerList.add(handler);
	}
	
	public void removeAllHandlers() {
		handlerList.clear();
	}
	
	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	public long getContentLength() {
		return contentLength;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public byte[] getResponseData() {
		return responseData;
	}
	
	public HttpResponse getResponse() {
		return response;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public HttpEntity getEntity() {
		return entity;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}
	
	public void addHeader(String key, String value) {
		httpClient.addHeader(key, value);
	}
	
	public void putParam(String key, String value) {
		params.put(key, value);
	}
	
	public void addParam(String key, String value) {
		params.add(key, value);
	}
	
	public void putParam(String key, int value) {
		params.put(key, value);
	}
	
	public void putParam(String key, long value) {
		params.put(key, value);
	}

	/**
	 * A missing file is only logged: the parameter is left out and the request still goes out
	 * without it.
	 */
	public void putParam(String key, File file) {
		try {
			params.put(key, file);
		} catch (FileNotFoundException e) {
			LogUtils.error(TAG, e);
		}
	}
	
	public void putParam(String key, File file, String contentType, String customFileName) {
		try {
			params.put(key, file, contentType, customFileName);
		} catch (FileNotFoundException e) {
			LogUtils.error(TAG, e);
		}
	}
	
	/**
	 * Cancels this client's requests bound to the context, interrupting a running one, and drops
	 * the partial temporary file unless resume is enabled, so a later start can continue from it.
	 */
	public void cancel(Context context) {
		LogUtils.i(TAG, "cancel http request url " + url);
		httpClient.cancelRequests(context, true);
		if (tmpFilePath != null && !tryResumeFileDownload) {
			File tmpFile = new File(tmpFilePath);
			tmpFile.delete();
		}
	}
	
	public void get(Context context) {
		// Existing-file shortcut: handlers get onSuccess with status 200 at once, on the calling
		// thread, with responseData and response left unchanged; no request is made.
		if (!forceReload && filePath != null) {
			File diskFile = new File(filePath);
			if (diskFile.exists() && diskFile.isFile()) {
				LogUtils.d(TAG, "load from file, url = " + url + " path = " + filePath);
				statusCode = 200;
				for (AsyncHttpRequestHandler handler : handlerList) {
					handler.onSuccess(this);
				}
				return;
			}
		}
		start(true, context);
	}
	
	public void post(Context context) {
		start(false, context);
	}
	
	public void start(boolean get, Context context) {
		if (isLoading && !forceReload) {
			LogUtils.d(TAG, "already loading url " + url);
			return;
		}

		isLoading = true;
		
		LogUtils.d(TAG, "http " + (get ? "get" : "post") + ", url = " + url + 
				" path = " + filePath);
		// Records the verb for HttpManager, which re-dispatches queued requests by this value.
		method = get ? "GET" : "POST";
		// The custom SSL socket factory applies to every call: GET, POST and file downloads.
		if (sslSocketFactory != null) {
			httpClient.setSSLSocketFactory(sslSocketFactory);
		}
		// File downloads are always sent with httpClient.get, whatever the get flag, with params
		// as the query string.
		if (filePath != null) {
			tmpFilePath = filePath + ".tmp";
			File tmpFile = new File(tmpFilePath);
			// Nothing of an earlier run carries over: its resumed size, Range header and length.
			resumeFileSize = 0;
			contentLength = 0;
			httpClient.removeHeader("Range");
			// Without resume, any leftover temporary file is discarded so the download starts from
			// byte 0.
			if (!tryResumeFileDownload) {
				tmpFile.delete();
			} else if (tmpFile.exists()) {
				resumeFileSize = tmpFile.length();
				LogUtils.d(TAG, "try to resume file download current size = " + resumeFileSize);
				// An empty leftover gets no Range header; e.g. 4096 bytes on disk sends "Range:
				// bytes=4096-".
				if (resumeFileSize > 0) {
					httpClient.addHeader("Range", String.format("bytes=%d-", resumeFileSize));
				}
			}
			
			// The second argument makes the handler append to the temporary file instead of
			// truncating it, which a resume needs.
			FileAsyncHttpResponseHandler fileResponseHandler = new FileAsyncHttpResponseHandler(
					new File(tmpFilePath), tryResumeFileDownload) {

			    
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					LogUtils.i(TAG, "onFailure " + statusCode + " " + throwable);
					// support resume download, keep tmp file
					if (!tryResumeFileDownload || resumeFileDownloadNotSupport()) {
						// The partial file survives only when resume is on and the server did not
						// answer 2xx other than 206; e.g. a timeout after a 206 keeps it for the
						// next attempt.
						file.delete();
					}
					
					// Stored before the handlers run so they can read it through getStatusCode.
					AsyncHttpRequest.this.statusCode = statusCode;
					
					for (AsyncHttpRequestHandler handler : handlerList) {
						handler.onFailure(AsyncHttpRequest.this, throwable);
					}
					
					// Cleared after the handlers run, so a handler that calls start again sees
					// isLoading still true and is ignored unless forceReload is set.
					isLoading = false;
				}
				
				@Override
				public void onCancel() {
					isLoading = false;
				}
				
				@Override
				public void onProgress(int progress, int total) {
				    super.onProgress(progress, total);
				    // On a 206 resume, progress covers the whole file: with 4096 bytes on disk and
				    // 1000 of 6000 received, handlers see 5096 of 10096.
				    if (canResumeFileDownload()) {
				        progress += resumeFileSize;
				        total += resumeFileSize;
				    }
				    for (AsyncHttpRequestHandler handler : handlerList) {
				        handler.onProgress(AsyncHttpRequest.this, progress, total);
				    }
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					LogUtils.d(TAG, "onSuccess " + statusCode + " file " + 
							file.getAbsolutePath() + " length " + file.length());
					
					// Expected final size is this response's length plus, on a 206 resume, the
					// bytes already on disk: 6000 + 4096 = 10096 must equal the file length.
					long actualContentLength = contentLength;
					if (canResumeFileDownload()) {
					    actualContentLength += resumeFileSize;
					}
					
					// Zero means no Content-Length was seen, so the size check is skipped. On a
					// mismatch the temporary file stays in place and handlers get a failure with
					// status 500 and a null throwable.
					if (actualContentLength != 0 && actualContentLength != file.length()) {
						LogUtils.e(TAG, "file downloaded but size not match!");
						
						AsyncHttpRequest.this.statusCode = 500;
						
						for (AsyncHttpRequestHandler handler : handlerList) {
							handler.onFailure(AsyncHttpRequest.this, null);
						}
					} else {
						// move the tmp file to the final file location
						File finalWriteFile = new File(filePath);
						// Clearing the target first lets the rename replace an older copy of the
						// file.
						finalWriteFile.delete();
						file.renameTo(finalWriteFile);
						
						AsyncHttpRequest.this.statusCode = statusCode;
						for (AsyncHttpRequestHandler handler : handlerList) {
							handler.onSuccess(AsyncHttpRequest.this);
						}
					}
					
					isLoading = false;
				}
				
				private boolean resumeFileDownloadNotSupport() {
				    // True when a resume was asked with bytes on disk but the server answered 2xx
				    // other than 206, so it ignored the Range header and sent the whole body.
				    return tryResumeFileDownload && resumeFileSize > 0 && 
                            statusCode != 206 && statusCode < 300 && statusCode >= 200;
				}
				
                private boolean canResumeFileDownload() {
                    // True only when a resume was asked with bytes on disk and the server answered
                    // 206 Partial Content.
                    return tryResumeFileDownload && resumeFileSize > 0 && 
                            statusCode == 206;
                }
				
				@Override
				public void onPreProcessResponse(
						ResponseHandlerInterface instance, HttpResponse response) {
					super.onPreProcessResponse(instance, response);
					
					AsyncHttpRequest.this.response = response;
					// The statusCode set here is the one both resume checks read.
					statusCode = response.getStatusLine().getStatusCode();
					LogUtils.d(TAG, "onPreProcessResponse status code " + statusCode);
					
					// A 200 answer to a Range request carries the whole body from byte 0, so the
					// stale partial bytes are removed.
					if (resumeFileDownloadNotSupport()) {
                        LogUtils.i(TAG, "resume file download not supported, delete tmp file");
                        File tmpFile = new File(tmpFilePath);
                        if (tmpFile.exists()) tmpFile.delete();
                    } else if (canResumeFileDownload()) {
                        LogUtils.i(TAG, "resume file download " + tmpFilePath);
                    }
					
					HeaderIterator headerIterator = response.headerIterator();
					// Only the first Content-Length header is used.
					while (headerIterator.hasNext()) {
						Header header = headerIterator.nextHeader();
						if (header.getName().equalsIgnoreCase("Content-Length")) {
							LogUtils.d(TAG, "content length " + header.getValue());
							contentLength = Long.valueOf(header.getValue());
							break;
						}
					}
				}
				
				@Override
				public void onPostProcessResponse(
						ResponseHandlerInterface instance, HttpResponse httpresponse) {
					super.onPostProcessResponse(instance, httpresponse);
					LogUtils.d(TAG, "onPostProcessResponse");
				}
			};
			httpClient.get(context, url, params, fileResponseHandler);
		} else {
			// Without a file path the body is buffered in memory and handed over through
			// getResponseData.
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
					LogUtils.d(TAG, "onSuccess " + statusCode);
					AsyncHttpRequest.this.responseData = responseData;
					AsyncHttpRequest.this.statusCode = statusCode;
					for (AsyncHttpRequestHandler handler : handlerList) {
						handler.onSuccess(AsyncHttpRequest.this);
					}
					isLoading = false;
				}
				
				@Override
				public void onCancel() {
					// A cancel notifies no handler; it only clears the loading flag.
					isLoading = false;
				}
				
				@Override
				public void onProgress(int progress, int total) {
					super.onProgress(progress, total);
					for (AsyncHttpRequestHandler handler : handlerList) {
				        handler.onProgress(AsyncHttpRequest.this, progress, total);
				    }
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable e) {
					LogUtils.i(TAG, "onFailure " + statusCode + " " + e);
					// Any error body is kept so handlers can inspect it.
					AsyncHttpRequest.this.responseData = responseData;
					AsyncHttpRequest.this.statusCode = statusCode;
					for (AsyncHttpRequestHandler handler : handlerList) {
						handler.onFailure(AsyncHttpRequest.this, e);
					}
					isLoading = false;
				}
				
				@Override
				public void onPreProcessResponse(
						ResponseHandlerInterface instance, HttpResponse response) {
					super.onPreProcessResponse(instance, response);
					AsyncHttpRequest.this.response = response;
				}
				
				@Override
				public void onPostProcessResponse(
						ResponseHandlerInterface instance, HttpResponse response) {
					super.onPostProcessResponse(instance, response);
				}
			};
			if (get) {
	            httpClient.get(context, url, params, responseHandler);
			} else if (entity != null) {
				// An explicit entity replaces the params as the POST body.
				httpClient.post(context, url, entity, null, responseHandler);
			} else {
				httpClient.post(context, url, params, responseHandler);
			}
		}
	}
	
	/**
	 * Only stored; start installs it on the client at its next call.
	 */
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}
}
