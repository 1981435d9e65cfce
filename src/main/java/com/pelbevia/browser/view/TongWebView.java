/*
 * Sets up a web view for app pages: JavaScript, DOM storage, pinch zoom without on-screen buttons,
 * a wide viewport scaled to fit, text at 100 percent and mixed content in compatibility mode. It
 * then appends an app-identifying suffix to the default user agent. Every constructor runs init
 * once, after the superclass is built.
 */
package com.pelbevia.browser.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIPackageHelper;
import com.qmuiteam.qmui.widget.webview.QMUIWebView;

public class TongWebView extends QMUIWebView {

    public TongWebView(Context context) {
        // Delegates to the two-argument constructor, so init runs through that path only.
        this(context, null);
    }

    public TongWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TongWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 允许使用localStorage
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Example: on SDK 29 with a 1080 by 1920 screen at density 3.0, the suffix reads
        // tong/<version> (Android; 29; Screen/1080x1920; Scale/3.0).
        String screenSize = QMUIDisplayHelper.getScreenWidth(context) + "x" + QMUIDisplayHelper.getScreenHeight(context);
        String userAgent = "tong" + "/" + QMUIPackageHelper.getAppVersion(context) + " (Android; " + Build.VERSION.SDK_INT + "; Screen/" + screenSize + "; Scale/" + QMUIDisplayHelper.getDensity(context) + ")";
        String originUserAgent = getSettings().getUserAgentString();
        // The append is skipped when the default string already contains this exact suffix, so the
        // suffix is never doubled.
        if (originUserAgent == null || !originUserAgent.contains(userAgent)) {
            getSettings().setUserAgentString(originUserAgent + " " + userAgent);
        }
    }
}
