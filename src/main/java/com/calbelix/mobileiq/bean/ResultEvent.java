package com.calbelix.mobileiq.bean;

import android.os.Bundle;

/**
 * Holds the Bundle reference as given, so later changes to it show through.
 */
public class ResultEvent {
	private Bundle bundleData;
	
	public ResultEvent(Bundle bundle){
		this.bundleData = bundle;
	}

	/**
	 * @return the bundleData
	 */
	public Bundle getBundleData() {
		return bundleData;
	}

	/**
	 * @param bundleData the bundleData to set
	 */
	public void setBundleData(Bundle bundleData) {
		this.bundleData = bundleData;
	}

}
