/*
 * Synchronous file GET request with only a URL. It gives an empty result Bundle, an empty params
 * map and null headers, and makes a new Bundle and map on each call.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.SyncGetFileTask;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class StreamDownloadRequest implements SyncGetFileTask.Request2 {

	private String url;
	
	public StreamDownloadRequest(String url) {
		this.url = url;
	}
	
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Bundle getResult() {
		return new Bundle();
	}

	@Override
	public Map<String, String> getParams() {
		return new HashMap<String, String>();
	}
	
	@Override
	public Map<String, String> getHeaders() {
		return null;
	}

	@Override
	public void readStream(InputStream inputStream) {

	}

}
