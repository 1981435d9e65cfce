/*
 * Displays one web page in a full-screen WebView built in code. The address comes from the "url"
 * parameter of the Module passed as the "module" extra. A relative value is prefixed with the
 * manager's base server URL before loading. The activity is listed in the application's activities
 * collection while alive.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.appconfig.Module;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.Logger;

public class HtmlPagerActivity extends Activity {
   
	private WebView webView = null;
	
	private String url = "";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.webView = new WebView(this);
		setContentView(this.webView);
		configureWebView();

		MobileIQApplication.getInstance().activities.add(this);
		Module module = (Module) getIntent().getSerializableExtra("module");
		
		url = module.getParamOrDefault("url", "");
		
		if(!TextUtils.isEmpty(url) && !url.matches("https?://.*")){
			url = IManager.ManagerHolder.requireInstance().getBaseServerUrl()+url;
		}
		
		Logger.error("HtmlPagerActivity", "url : " + url);
		
		loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MobileIQApplication.getInstance().activities.remove(this);

	}


	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url){
		this.url = url;
	}

	public boolean loadUrl(String url) {
		// Returns false only when the WebView is null; onCreate creates it before any load, and
		// nothing here clears it.
		if (webView != null) {
			webView.loadUrl(url);
			return true;
		}
		return false;
	}
	
	/**
	 * Configuration for this webview.
	 */
	public void configureWebView() {
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webView.getSettings();

		webSettings.setUseWideViewPort(true);

		// web view attr..
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDefaultTextEncodingName("UTF-8");

		webSettings.setLoadWithOverviewMode(true);
	}


}
