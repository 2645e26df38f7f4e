/*
 * Callbacks a request fires when it finishes or makes progress; onProgress does nothing unless
 * overridden.
 */
package com.torretor.common.http;

public abstract class AsyncHttpRequestHandler {
	public abstract void onSuccess(AsyncHttpRequest request);
	
	public abstract void onFailure(AsyncHttpRequest request, Throwable e);
	
	public void onProgress(AsyncHttpRequest request, int progress, int total) {
		
	}
}
