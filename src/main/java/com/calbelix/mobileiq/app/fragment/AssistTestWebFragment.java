/*
 * Hosts a WebView for a web module. It builds the target URL and an optional manager account from
 * the activity's Module extra, hands both to AssistTestWebPresenter and starts it with onResult(2,
 * new LoginInfo()). The presenter calls back loadUrl and resetNavigation. A WebViewClient catches
 * links with a mobile_action query parameter and arms a 10-second timeout on each page start. It
 * also tracks whether the target server's page is showing, which handleBackPressed uses to choose
 * between the page's own back() script and WebView history.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.contract2.WebAgentPresenter;
import com.calbelix.mobileiq.app.presenter.AssistTestWebPresenter;
import com.calbelix.mobileiq.app.view.AgentWebView;
import com.calbelix.mobileiq.appconfig.Module;
import com.calbelix.mobileiq.bean.LoginInfo;
import com.calbelix.mobileiq.constants.ExtendedAgentKeys;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class AssistTestWebFragment extends Fragment implements AgentWebView, ExtendedAgentKeys {

    private WebAgentPresenter presenter;
    private WebView webView;
    private View rootView = null;
    private static final String TAG = "AssistTestWebFragment";
    /**
     * One timer per fragment, cancelled for good in onDestroy.
     */
    private Timer timer = new Timer();
    /**
     * The timeout for the page now loading; null when none is pending.
     */
    private TimerTask pageTimeoutTask = null;
    /**
     * Set in onPageFinished when the URL contains the server URL, and cleared by resetNavigation.
     */
    private boolean onTargetPage = false;

    private LoginInfo managerAccount;
    private String targetUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_assist_web, null);
        readIntentArgs();
        findViews();
        presenter = new AssistTestWebPresenter(this);
        // readIntentArgs must already have run, since it sets targetUrl and managerAccount.
        presenter.setServerUrl(targetUrl);
        presenter.setUserInfo(managerAccount);
        presenter.onResult(2, new LoginInfo());
        return rootView;
    }

    private void readIntentArgs() {
        // read the module data
        Module module = (Module) getActivity().getIntent().getSerializableExtra("module");
        String serverIp = (String) module.getParam("serverIP");
        String path = (String) module.getParam("url");
        targetUrl = TextUtils.isEmpty(serverIp) ? ManagerHolder.requireInstance().getForeignServerUrl() + path : serverIp + path;

        // read manager account data
        String account = (String) module.getParam("managerAccount");

        // managerAccount stays null unless the value splits into exactly two parts. "u,p" gives
        // account u and password p, while "u" or "u,p,x" is ignored.
        if (!TextUtils.isEmpty(account)) {
            String[] accountEntry = account.split(",");
            if (accountEntry.length == 2) {
                managerAccount = new LoginInfo();
                managerAccount.loginType = 1;
                managerAccount.account = accountEntry[0];
                managerAccount.password = accountEntry[1];
                managerAccount.module = "web";
            }
        }
    }

    private void configureWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // mobile_action=exit closes the activity and reconnect calls
                // presenter.onFinish(null). Returning true keeps the WebView from loading those
                // links; all other URLs load normally.
                if (null != url && !url.equals("")) {
                    Uri uri = Uri.parse(url);
                    String action = uri.getQueryParameter("mobile_action");
                    if ("exit".equals(action)) {
                        getActivity().finish();
                        return true;
                    } else if ("reconnect".equals(action)) {
                        presenter.onFinish(null);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The previous timeout is cancelled first, so at most one is pending at a time.
                if (pageTimeoutTask != null) {
                    pageTimeoutTask.cancel();
                    timer.purge();
                }
                pageTimeoutTask = new TimerTask(){
                    @Override
                    public void run() {
                        presenter.refresh();
                    }
                };
                // If onPageFinished has not cancelled it within 10000 ms, refresh runs on the
                // Timer's background thread, not the UI thread.
                timer.schedule(pageTimeoutTask, 10000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageTimeoutTask != null) {
                    pageTimeoutTask.cancel();
                    timer.purge();
                }
                pageTimeoutTask = null;
                String serverUrl = presenter.getServerUrl();

                if (null != url && url.contains(serverUrl)) {
                    onTargetPage = true;
                }
                if ("".equals(url) || "".equals(url) || "".equals(url) || "".equals(url)) {
                    onTargetPage = false;
                }

                String title = view.getTitle();
                if (title.contains(serverUrl.substring(serverUrl.indexOf("/") + 2))) {
                    presenter.refresh();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error also ends in a presenter refresh.
                presenter.refresh();
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
        });

        // Cookies are accepted, but all existing cookies, history, form data and cache are
        // dropped, so each fragment starts with no earlier session.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);
    }

    /**
     * Returns true when the back press was handled inside the web view, false to let the caller
     * handle it. On the target page it calls the page's own back() script instead of WebView
     * history.
     */
    public boolean handleBackPressed() {
        if (onTargetPage) {
            webView.loadUrl("javascript:back()");
            return true;
        } else {
            if (webView != null && webView.canGoBack()) {
                String url = webView.getOriginalUrl();
                if (!"".equals(url) && !"".equals(url) && !"".equals(url) && !"".equals(url)) {
                    webView.goBack();
                    url = webView.getOriginalUrl();
                    if ("".equals(url) || "".equals(url) || "".equals(url) || "".equals(url)) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no pending timeout calls the presenter during teardown.
        // The WebView is then blanked, detached from its parent, destroyed and set to null.
        timer.cancel();
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
        Logger.debug(TAG, "AssistTestWebFragment destoried");
        super.onDestroy();
    }

    @Override
    public Object onAction(int event, Bundle extra) {
        return null;
    }

    @Override
    public void onResult(ModelListener.ResultCallback callback, int result, Bundle extra) {

    }

    @Override
    public void onStatus(int state, String description) {

    }

    @Override
    public void onEvent(Bundle event) {

    }

    @Override
    public void resetNavigation() {
        // Afterwards back presses use WebView history instead of the page script.
        onTargetPage = false;

    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void findViews() {
        webView = (WebView) rootView.findViewById(R.id.web_view);
        // The client callbacks read the presenter field only when they fire, so it can still be
        // null while they are set up here.
        configureWebView(webView);
    }

    @Override
    public void showToast(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }
}
