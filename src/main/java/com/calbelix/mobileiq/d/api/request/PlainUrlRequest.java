/*
 * GET request that supplies only its URL, while its params, headers and result are all null. It
 * suits endpoints that need nothing beyond the address.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.GetStringTask;

import java.util.Map;

public class PlainUrlRequest implements GetStringTask.Request2 {

	private String url;

	public PlainUrlRequest(String url) {
		this.url = url;
	}
	
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Map<String, String> getParams() {
		return null;
	}

	@Override
	public Bundle getResult() {
		return null;
	}

	@Override
	public Map<String, String> getHeaders() {
		return null;
	}

}
