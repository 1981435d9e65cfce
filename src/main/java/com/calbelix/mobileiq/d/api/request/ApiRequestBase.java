/*
 * Abstract base for GET file requests that keeps the URL and returns null for the result, headers
 * and params unless a subclass overrides them.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.GetFileTask;

import java.util.Map;

public abstract class ApiRequestBase implements GetFileTask.Request2 {

	private String url;
	
	public ApiRequestBase(String url) {
		this.url = url;
	}
	
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Bundle getResult() {
		return null;
	}

	@Override
	public Map<String, String> getHeaders() {
		return null;
	}

	@Override
	public Map<String, String> getParams() {
		return null;
	}
	
}
