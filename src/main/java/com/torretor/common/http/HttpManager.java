/*
 * Throttles requests through static, shared state: once maxConcurrentRequest requests are running,
 * new ones wait in a pending list. Each request it starts gets myHandler appended, so on success
 * or failure the request leaves the running map and one pending request starts in its place. The
 * factory methods build an AsyncHttpRequest from a URL, headers, params and an optional file, then
 * pass the same limit check. init must supply the Context before requests start, since every get,
 * post and cancel uses it.
 */
package com.torretor.common.http;

import android.content.Context;

import com.torretor.common.util.log.LogUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.conn.scheme.SchemeRegistry;

public class HttpManager {
	private static final String TAG = "HttpManager";

	private static int maxConcurrentRequest = 10;
	
	private static Context context;
	
	/**
	 * Each running request with its URL (two requests may share one), and its size is what the
	 * concurrency limit counts.
	 */
	private static Map<AsyncHttpRequest, String> requestMap = new ConcurrentHashMap<AsyncHttpRequest, String>();
	/**
	 * Requests waiting for a free slot, in the order added; checkPendingRequest takes from the
	 * end.
	 */
	private static List<AsyncHttpRequest> pendingRequestList = new CopyOnWriteArrayList<AsyncHttpRequest>();
	
	/**
	 * Appended after the caller's handler, so the caller hears the result before the slot is
	 * freed. Cancelled requests lose all handlers, so the cancel methods free their slots
	 * themselves.
	 */
	private static AsyncHttpRequestHandler myHandler = new AsyncHttpRequestHandler() {
		@Override
		public void onSuccess(AsyncHttpRequest request) {
			requestMap.remove(request);
			checkPendingRequest();
		}
		
		@Override
		public void onFailure(AsyncHttpRequest request, Throwable e) {
			requestMap.remove(request);
			checkPendingRequest();
		}
	};
	
	/**
	 * Applied only to requests built by the get overload that takes header and param maps.
	 */
	public static String sUserAgent = "TorreTor Android Client Component";
	
	public static void init(Context context) {
		HttpManager.context = context;
	}
	
	private static void checkPendingRequest() {
		if (pendingRequestList.size() > 0) {
			// Takes the most recently queued request, so pending requests start newest first; only
			// one starts, filling the one slot just freed.
			AsyncHttpRequest request = pendingRequestList.remove(pendingRequestList.size() - 1);
			LogUtils.d(TAG, "process pending request url=" + request.getUrl());
			if (request.getMethod().equalsIgnoreCase("get")) {
				getInternal(request);
			} else {
				postInternal(request);
			}
		}
	}
	
	
	public static AsyncHttpRequest createRequest(String url, AsyncHttpRequestHandler handler) {
	    return new AsyncHttpRequest(url, handler);
	}
	
	public static AsyncHttpRequest createRequest(String url,
			SchemeRegistry schemeRegistry, AsyncHttpRequestHandler handler) {
		return new AsyncHttpRequest(url, schemeRegistry, handler);
	}
	
	public static void startUrlRequest(String url, AsyncHttpRequestHandler handler) {
		AsyncHttpRequest request = HttpManager.createRequest(url, handler);
		request.setForceReload(true);
		get(request);
	}
	
	public static void startUrlRequest(String url, SchemeRegistry schemeRegistry,
			AsyncHttpRequestHandler handler) {
		AsyncHttpRequest request = HttpManager.createRequest(url, schemeRegistry,
				handler);
		get(request);
	}
	
	public static void get(AsyncHttpRequest request) {
		// The limit counts running requests only; the same URL may run or wait more than once.
		if (requestMap.size() < maxConcurrentRequest) {
			getInternal(request);
		} else {
			LogUtils.d(TAG, "max concurrent request reached: " + 
			        maxConcurrentRequest + ", request pending url=" + request.getUrl());
			pendingRequestList.add(request);
		}
	}

	private static void getInternal(AsyncHttpRequest request) {
		request.addHandler(myHandler);
		// Registered before request.get because a file already on disk makes get report success at
		// once, and myHandler must find this entry to remove it and free the slot.
		requestMap.put(request, request.getUrl());
		LogUtils.d(TAG, "Put %s into requestMap.", request.getUrl());
		request.get(context);
	}
	
	public static AsyncHttpRequest get(String url, AsyncHttpRequestHandler handler) {
		return get(url, null, null, null, handler);
	}
	
	public static AsyncHttpRequest get(String url, String filePath,
			AsyncHttpRequestHandler handler) {
		return get(url, filePath, null, null, handler);
	}
	
	public static void cancel(String url) {
		// Only running requests are matched by URL; when two share it, whichever the map yields
		// first is cancelled.
		AsyncHttpRequest request = running(url);
		if (request != null) {
			LogUtils.i(TAG, "HttpManager cancel " + url);
			// Handlers are removed first so neither the caller nor myHandler reacts to the cancel;
			// the slot is freed here instead.
			request.removeAllHandlers();
			request.cancel(context);
			requestMap.remove(request);
			checkPendingRequest();
		}
	}
	
	public static void cancel(AsyncHttpRequest request) {
		if (request != null) {
			LogUtils.i(TAG, "HttpManager cancel " + request.getUrl());
			request.removeAllHandlers();
			request.cancel(context);
			// A request still waiting for a slot frees none, so it only leaves the queue.
			pendingRequestList.remove(request);
			// remove returns non-null only for a running request, so a pending one starts only
			// when a slot was really freed.
			if (requestMap.remove(request) != null) {
				checkPendingRequest();
			}
		}
	}
	
	private static AsyncHttpRequest running(String url) {
		for (Map.Entry<AsyncHttpRequest, String> entry : requestMap.entrySet()) {
			if (entry.getValue().equals(url)) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	private static boolean shouldCreateNewRequest(String url, AsyncHttpRequestHandler handler) {
		// here should check if the url is already in requestMap or requestList
		AsyncHttpRequest request = running(url);
		if (request != null) {
			request.addHandler(handler);
			LogUtils.d(TAG, "url already requested, will not create new request url=" + url);
			return false;
		}
		
		Iterator<AsyncHttpRequest> iterator = pendingRequestList.iterator();
		while (iterator.hasNext()) {
			AsyncHttpRequest pendingRequest = iterator.next();
			if (pendingRequest.getUrl().equals(url)) {
				pendingRequest.addHandler(handler);
				LogUtils.d(TAG, "url already requested, will not create new request url=" + url);
				return false;
			}
		}
		return true;
	}
	
	public static AsyncHttpRequest get(String url, String filePath,
			Map<String, String> headersMap, Map<String, String> paramsMap, 
			AsyncHttpRequestHandler handler) {
		// Headers become defaults on this request's own client, so they go out with every call it
		// makes.
		AsyncHttpRequest request = new AsyncHttpRequest(url, sUserAgent, handler);
		if (headersMap != null) {
			for (String key : headersMap.keySet()) {
				request.addHeader(key, headersMap.get(key));
			}
		}
		if (filePath != null) {
			request.setFilePath(filePath);
		}
		if (paramsMap != null) {
			for (String key : paramsMap.keySet()) {
				request.addParam(key, paramsMap.get(key));
			}
		}
		// Lets checkPendingRequest re-dispatch this request as a GET if it has to wait.
		request.setMethod("GET");
		get(request);
		return request;
	}
	
	private static void postInternal(AsyncHttpRequest request) {
		request.addHandler(myHandler);
		requestMap.put(request, request.getUrl());
		// This path has no existing-file shortcut, so a post always goes to the network.
		request.post(context);
	}
	
	/**
	 * Posts the file and the string params together; contentType and
	 * customFileName are not used.
	 */
	public static AsyncHttpRequest post(String url, String fileName, File file, String contentType,
			String customFileName, Map<String, String> headersMap, 
			Map<String, String> paramsMap, AsyncHttpRequestHandler handler) {
		// Built without a custom user agent, unlike the get overload above.
		AsyncHttpRequest request = new AsyncHttpRequest(url, handler);
		
		if (file != null) {
			// The file is keyed by fileName; a missing file is logged and left out.
			request.putParam(fileName, file);
		}
		
		if (headersMap != null) {
			for (String key : headersMap.keySet()) {
				request.addHeader(key, headersMap.get(key));
			}
		}
		
		if (paramsMap != null) {
			for (String key : paramsMap.keySet()) {
				request.addParam(key, paramsMap.get(key));
			}
		}
		
		request.setMethod("POST");
		
		// The same limit as get(AsyncHttpRequest), checked inline; a queued post starts later
		// through postInternal.
		if (requestMap.size() < maxConcurrentRequest) {
			postInternal(request);
        } else {
        	LogUtils.d(TAG, "max concurrent request reached: " + maxConcurrentRequest + ", request pending url=" + url);
			pendingRequestList.add(request);
        }
		
		return request;
	}
}
