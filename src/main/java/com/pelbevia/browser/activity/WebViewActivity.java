/*
 * Hosts a web page in a WebView under a top bar and lets the page call native features through a
 * JSON command bridge. Page commands arrive in handleMessage, their callbacks are stored by id in
 * cmdCallBack, and the work is posted to ProgressHandler, which runs on the main looper. Each
 * command ends by posting message PROGRESS_GONE + 3, which looks up the stored callback, sends it
 * the reply and removes it. The same handler animates the loading bar from WebChromeClient
 * progress, and the WebView itself is only built once the top bar has been measured.
 */
package com.pelbevia.browser.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUILangHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewContainer;
import com.pelbevia.browser.BrowserApplication;
import com.pelbevia.browser.R;
import com.pelbevia.browser.manager.BridgeWebViewClient;
import com.pelbevia.browser.manager.DownloadService;
import com.pelbevia.browser.manager.LocationService;
import com.pelbevia.browser.manager.SchemeManager;
import com.pelbevia.browser.manager.WebViewBridgeHandler;
import com.pelbevia.browser.view.TongWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses can override returnToPageLogin, isReturnToPageHome and returnToPageHome to change the
 * login and home actions.
 */
public class WebViewActivity extends QMUIFragmentActivity {

    protected QMUITopBarLayout mTopBarLayout;
    protected TongWebView mWebView;

    /**
     * Title in the top bar; it is only replaced by a non-empty value, and the page title is used
     * only while it is still empty.
     */
    private String mTitle;
    /**
     * Starts as the "url" extra and is overwritten with each finished page URL, so the share and
     * copy actions use the current page.
     */
    private String mUrl;
    /**
     * The value "1" (in any case) hides the "more" button; any other value, null included, shows
     * it.
     */
    private String mShowMore;
    private QMUIWebViewContainer mWebViewContainer;
    private ProgressBar mProgressBar;
    private ProgressHandler mProgressHandler;

    /**
     * Message codes for ProgressHandler; the bridge actions use PROGRESS_GONE + 1 through
     * PROGRESS_GONE + 7 (2 to 8), and 100 shows a tip.
     */
    private static final int PROGRESS_PROCESS = 0;
    private static final int PROGRESS_GONE = 1;

    /**
     * Maps a command id to the page callback that waits for its reply; a second command with the
     * same id replaces the first callback.
     */
    private Map<String, WebViewBridgeHandler.MessageFinishCallback> cmdCallBack;
    /**
     * Holds the pending file-chooser callback until the content picker returns.
     */
    private ValueCallback<Uri[]> valueCallback = null;
    private ActivityResultLauncher<String> activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 选文件用
        this.activityResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> {
            if (valueCallback != null)
            {
                valueCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            }
        });
        super.onCreate(savedInstanceState);
        // Inflated with no parent and set as the content view only after initToolbar has attached
        // its listeners.
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_webview, null, false);
        ButterKnife.bind(this, rootView);

        this.cmdCallBack = new HashMap<>();

        mTopBarLayout = rootView.findViewById(R.id.topbar);
        mWebViewContainer = rootView.findViewById(R.id.webview_container);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        // onCreate runs on the main thread, so every message posted to this handler, bridge
        // commands included, is handled on the UI thread.
        mProgressHandler = new ProgressHandler(Looper.myLooper());

        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        mTitle = intent.getStringExtra("title");
        mShowMore = intent.getStringExtra("more");

        initToolbar();
        setContentView(rootView);
    }

    /**
     * 获取TopBar高度
     */
    private void initToolbar() {
        // The top bar height is only known after layout, so a one-time pre-draw listener reads it,
        // removes itself and then builds the WebView; returning false skips that first frame.
        mTopBarLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mTopBarLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                int topBarHeight = mTopBarLayout.getHeight();
                initWebView(topBarHeight);
                return false;
            }
        });

        mTopBarLayout.addLeftImageButton(R.drawable.custom_topbar_arrow_back, R.drawable.custom_topbar_arrow_back)
                .setOnClickListener(v -> {
                    // Index 0 means the page shown is the first entry in the WebView history, so
                    // the button pops the activity instead of going back.
                    if (mWebView.copyBackForwardList().getCurrentIndex() == 0) {
                        // 表示已经是页面栈的栈底元素，直接退出
                        popBackStack();
                    } else {
                        // 页面出栈
                        mWebView.goBack();
                    }
                });

        if (!"1".equalsIgnoreCase(mShowMore)) {
            mTopBarLayout.addRightImageButton(R.drawable.custom_topbar_arrow_more, R.drawable.custom_topbar_arrow_more)
                    .setOnClickListener(v -> showSimpleBottomSheetGrid());
        }

        updateTitle(mTitle);
    }

    /**
     * Builds the WebView after the top bar is measured and pushes the container down by the bar
     * height so the page is not drawn under it.
     */
    private void initWebView(int topBarHeight) {
        mWebView = new TongWebView(getBaseContext());
        mWebViewContainer.addWebView(mWebView, false);

        // 设置webView的顶部间距为toolbar的高度
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebViewContainer.getLayoutParams();
        params.topMargin = topBarHeight;
        mWebViewContainer.setLayoutParams(params);

        // 设置webView焦点
        mWebView.requestFocus(View.FOCUS_DOWN);

        mWebView.setWebChromeClient(new ExplorerWebViewChromeClient(this));
        mWebView.setWebViewClient(getWebViewClient());

        mWebView.loadUrl(mUrl);
    }

    /**
     * Each grid item carries an integer tag (0 share, 1 copy, 2 refresh, 3 home, 4 close) that the
     * click listener switches on.
     */
    private void showSimpleBottomSheetGrid() {
        QMUIBottomSheet.BottomGridSheetBuilder mBuilder = new QMUIBottomSheet.BottomGridSheetBuilder(this);

        // The home item is only added when a subclass returns true from isReturnToPageHome.
        if (isReturnToPageHome()) {
            mBuilder.addItem(R.drawable.icon_more_operation_home, "返回首页", 3, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE);
        }

        mBuilder.addItem(R.drawable.icon_more_operation_share_chat, "分享到短信", 0, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_more_operation_link, "复制链接", 1, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_more_operation_refrash, "刷新", 2, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_more_operation_close, "关闭页面", 4, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .setAddCancelBtn(true)
                .setSkinManager(QMUISkinManager.defaultInstance(getBaseContext()))
                .setOnSheetItemClickListener((dialog, itemView) -> {
                    dialog.dismiss();
                    int tag = (int) itemView.getTag();
                    //分享到短信
                    switch (tag) {
                        case 0:
                            // Opens the SMS composer with the current page URL as the message
                            // body.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra("sms_body", mUrl);
                            intent.setType("vnd.android-dir/mms-sms");
                            startActivity(intent);
                            break;
                        //复制链接
                        case 1:
                            ClipboardManager cmb = (ClipboardManager) getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("Label", mUrl));
                            Toast.makeText(WebViewActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            //刷新
                            mWebView.reload();
                            break;
                        case 3:
                            // 返回首页
                            returnToPageHome();
                            break;
                        case 4:
                            finish();
                            break;
                        default:
                            break;
                    }
                }).build().show();
    }

    /**
     * The hardware back key is consumed and does nothing, so the top bar back button is the only
     * way to go back or leave.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 禁用返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateTitle(@Nullable String title) {
        // Null and empty titles are ignored so a page without a title does not blank the bar.
        if (title != null && !title.equals("")) {
            mTitle = title;
            mTopBarLayout.setTitle(mTitle);
        }
    }

    /**
     * Builds the reply shape used by the bridge, for example getJson("7", 1, "不存在") gives code 1,
     * that message and id "7".
     */
    private JSONObject getJson(String id, Integer code, String message) {
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("message", message);
        res.put("id", id);
        return res;
    }

    private QMUIWebViewClient getWebViewClient() {
        WebViewBridgeHandler webViewBridgeHandler = new WebViewBridgeHandler(mWebView) {
            @Override
            protected List<String> getSupportedCmdList() {

                // Command names this bridge handler reports as supported; handleMessage acts on
                // the same six names.
                List<String> subsrc = new ArrayList<>();
                subsrc.add("scan");
                subsrc.add("download");
                subsrc.add("checkFileExist");
                subsrc.add("openFile");
                subsrc.add("login");
                subsrc.add("gps");
                return subsrc;
            }

            @Override
            protected void handleMessage(String json, MessageFinishCallback cb) {
                // Parses the page message and posts each command to mProgressHandler instead of
                // acting here, so the work runs on the main looper.
                JSONObject jsonObject = JSONObject.parseObject(json);
                if (jsonObject == null) {
                    // Message 2 answers straight to this callback with id "1" and an error,
                    // because no id can be read from missing JSON.
                    mProgressHandler.send(PROGRESS_GONE + 1, new JsCommand(cb, "1", "未接收到指令"));
                    return;
                }

                String cmd = jsonObject.getString("cmd");
                if (cmd == null || cmd.length() == 0) {
                    mProgressHandler.send(PROGRESS_GONE + 1, new JsCommand(cb, "1", "未接收到指令"));
                    return;
                }

                // The callback is stored before dispatch so the later reply (message 4) can find
                // it; an unknown cmd is stored but never answered.
                String id = jsonObject.getString("id");
                cmdCallBack.put(id, cb);

                // 扫码
                if ("scan".equals(cmd)) {
                    // Message 3 starts the scanner; its answer comes back through
                    // onActivityResult.
                    mProgressHandler.send(PROGRESS_GONE + 2, id);
                } else if ("login".equalsIgnoreCase(cmd)) { // 跳转到登录
                    // Login replies success right after returnToPageLogin, which by default
                    // finishes this activity.
                    returnToPageLogin();
                    mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 0, "跳转成功"));
                } else if ("openFile".equalsIgnoreCase(cmd)) { // 打开文件
                    mProgressHandler.send(PROGRESS_GONE + 6, jsonObject);
                } else if ("download".equalsIgnoreCase(cmd)) { // 下载
                    mProgressHandler.send(PROGRESS_GONE + 4, jsonObject);
                } else if ("checkFileExist".equalsIgnoreCase(cmd)) { // 文件是否存在
                    mProgressHandler.send(PROGRESS_GONE + 5, jsonObject);
                }else if ("gps".equalsIgnoreCase(cmd)) {  // 获取位置
                    mProgressHandler.send(PROGRESS_GONE + 7, jsonObject);
                }
            }
        };

        return new BridgeWebViewClient(false, false, webViewBridgeHandler) {
            @Override
            protected boolean onShouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // A URL that SchemeManager reports as handled is not loaded in the WebView.
                if (SchemeManager.getInstance().handle(request.getUrl().toString()))
                    return true;
                return super.onShouldOverrideUrlLoading(webView, request);
            }

            @Override
            protected boolean onShouldOverrideUrlLoading(WebView webview, String url) {
                if (SchemeManager.getInstance().handle(url))
                    return true;
                return super.onShouldOverrideUrlLoading(webview, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops the load instead of proceeding.
                handler.cancel();  //证书校验失败时取消加载
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mUrl = url;
                // Sends PROGRESS_GONE, which ignores the 100 and 0 arguments and hides the bar at
                // once.
                sendProgressMessage(PROGRESS_GONE, 100, 0);
                if (QMUILangHelper.isNullOrEmpty(mTitle)) {
                    updateTitle(view.getTitle());
                }
            }
        };
    }

    /**
     * One handler serves two jobs: loading-bar animation (codes 0 and 1) and bridge commands
     * (codes 2 to 8 and 100), all run on the main looper.
     */
    private class ProgressHandler extends Handler {
        private ObjectAnimator mAnimator;
        /**
         * Last target progress; ExplorerWebViewChromeClient reads it to send only forward
         * progress.
         */
        private int mDstProgressIndex;

        public ProgressHandler(@NonNull Looper looper) {
            super(looper);
        }

        public void send(int what, Object obj) {
            Message message = new Message();
            message.what = what;
            message.obj = obj;
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROGRESS_PROCESS:
                    // Animates the bar to arg1 over arg2 milliseconds; a running animation is
                    // cancelled first so two animators never drive the bar together.
                    mDstProgressIndex = msg.arg1;
                    int dur = msg.arg2;
                    mProgressBar.setVisibility(View.VISIBLE);
                    if (mAnimator != null && mAnimator.isRunning()) {
                        mAnimator.cancel();
                    }
                    mAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", mDstProgressIndex);
                    mAnimator.setDuration(dur);
                    mAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // When the bar has reached 100 at the end of an animation, it is
                            // hidden 500 ms later with PROGRESS_GONE.
                            if (mProgressBar.getProgress() == 100) {
                                sendEmptyMessageDelayed(PROGRESS_GONE, 500);
                            }
                        }
                    });
                    mAnimator.start();
                    break;
                case PROGRESS_GONE:
                    // Resetting the target to 0 lets the next page's first progress value pass the
                    // "greater than target" check again.
                    mDstProgressIndex = 0;
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.GONE);
                    if (mAnimator != null && mAnimator.isRunning()) {
                        mAnimator.cancel();
                    }
                    // Replaces the old animator with a zero-length one that has no listeners, so a
                    // later cancel cannot schedule another hide.
                    mAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", 0);
                    mAnimator.setDuration(0);
                    mAnimator.removeAllListeners();
                    break;
                case PROGRESS_GONE + 1:
                    // Error replies use JsCommand because they carry the callback directly, not an
                    // id stored in cmdCallBack.
                    if (!(msg.obj instanceof JsCommand)) {
                        return;
                    }
                    JsCommand jsCommand = (JsCommand) msg.obj;
                    JSONObject response = new JSONObject();
                    response.put("id", jsCommand.getId());
                    response.put("message", jsCommand.getError());
                    jsCommand.getCallback().finish(response);
                    break;
                // 扫码
                case PROGRESS_GONE + 2:
                    IntentIntegrator integrator = new IntentIntegrator(WebViewActivity.this);
                    integrator.setCaptureActivity(ScanActivity.class);
                    // The command id is passed to the scanner as the "id" extra.
                    integrator.addExtra("id", msg.obj.toString());
                    integrator.initiateScan();
                    break;
                // 回调结果给页面
                case PROGRESS_GONE + 3:
                    // Delivers a reply to the page: it needs an "id" key and a stored callback,
                    // otherwise it is dropped, and the id is removed after use so each command is
                    // answered once.
                    JSONObject loginResponse = (JSONObject) msg.obj;
                    // 判断是否有id
                    if (!loginResponse.containsKey("id"))
                        return;

                    String loginId = loginResponse.getString("id");
                    // 判断是否需要执行callback
                    if (!cmdCallBack.containsKey(loginId)) {
                        return;
                    }

                    WebViewBridgeHandler.MessageFinishCallback finishCallback = cmdCallBack.get(loginId);
                    if (finishCallback != null) {
                        finishCallback.finish(loginResponse.toJSONString());
                    }
                    cmdCallBack.remove(loginId);
                    break;
                // 下载
                case PROGRESS_GONE + 4:
                    download(msg.obj);
                    break;
                // 文件是否存在
                case PROGRESS_GONE + 5:
                    checkFileExist(msg.obj);
                    break;
                // 打开文件
                case PROGRESS_GONE + 6:
                    openFile(msg.obj);
                    break;
                // 获取定位
                case PROGRESS_GONE + 7:
                    getLocation(msg.obj);
                    break;
                // 显示提示文字
                case 100: {
                    QMUITipDialog tipDialog = new QMUITipDialog.Builder(WebViewActivity.this)
                            .setTipWord(msg.obj.toString())
                            .create();
                    tipDialog.show();
                    postDelayed(tipDialog::dismiss, 1500);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * With no location, the user sees a tip and the page gets code 1; otherwise it gets code 0
         * with latitude, longitude, time and provider under "data".
         */
        private void getLocation(Object obj) {
            Location location = LocationService.getMyLocation(WebViewActivity.this);

            if (location == null) {
                mProgressHandler.send(100, "请检查网络或GPS是否打开");
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(((JSONObject) obj).getString("id"), 1, "请检查网络或GPS是否打开"));
                return;
            }

            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");

            JSONObject data = new JSONObject();
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            data.put("time", location.getTime());
            data.put("provider", location.getProvider());

            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("data", data);
            res.put("id", id);

            Log.d("位置", JSON.toJSONString(res));

            mProgressHandler.send(PROGRESS_GONE + 3, res);
        }

        private void openFile(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");

            if (!jsonObject.containsKey("fileName")) {
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 1, "缺少文件名"));
                return;
            }

            // Commas are stripped from the file name before lookup, so "a,b.pdf" becomes "ab.pdf".
            String fileName = jsonObject.getString("fileName").replace(",", "");
            Intent intent = DownloadService.openFile(getBaseContext(), fileName);

            // A null intent from DownloadService is reported to the page as "不存在" with code 1.
            if (intent == null) {
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 1, "不存在"));
                return;
            }

            // A successful open sends no reply to the page.
            startActivity(intent);
        }


        private void checkFileExist(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");

            if (!jsonObject.containsKey("fileName")) {
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 1, "缺少文件名"));
                return;
            }

            String fileName = jsonObject.getString("fileName").replace(",", "");
            // Replies code 0 when the file is found and code 1 otherwise.
            boolean exist = DownloadService.checkFileExist(getBaseContext(), fileName);
            if (exist) {
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 0, "已经存在"));
            } else {
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 1, "不存在"));
            }
        }

        private void download(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");

            // The file name is checked before the URL, so a message missing both gets the "缺少文件名"
            // reply.
            if (!jsonObject.containsKey("fileName")) {
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 1, "缺少文件名"));
                return;
            }

            if (!jsonObject.containsKey("url")){
                mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 1, "缺少下载路径"));
                return;
            }

            String url = jsonObject.getString("url");
            String fileName = jsonObject.getString("fileName").replace(",", "");
            // The tk and tv fields are passed on to DownloadService unchanged and may be null.
            String tk = jsonObject.getString("tk");
            String tv = jsonObject.getString("tv");
            DownloadService.download(getBaseContext(), url, fileName, tk, tv, new DownloadService.OnDownloadListener() {
                @Override
                public void onDownloadFailed() {
                    // A failed download only shows a tip; the page callback stays in cmdCallBack
                    // with no reply.
                    mProgressHandler.send(100, "下载失败");
                }

                @Override
                public void onDownloadSuccess() {
                    // On success a tip is shown, the same message is posted to open the file (code
                    // 7), and the success reply to the page follows one second later.
                    mProgressHandler.send(100, "下载成功");
                    mProgressHandler.send(PROGRESS_GONE + 6, obj);
                    mProgressHandler.postDelayed(() -> {
                        mProgressHandler.send(PROGRESS_GONE + 3, getJson(id, 0, "下载成功"));
                    }, 1000);
                }
            });
        }
    }


    /**
     * 设置进度
     *
     * @param dstProgress 目标进度
     * @param duration    设置进度所需的时间
     */
    private void sendProgressMessage(int what, int dstProgress, int duration) {
        // The what value picks the branch in ProgressHandler; only PROGRESS_PROCESS reads arg1 and
        // arg2.
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = dstProgress;
        msg.arg2 = duration;
        mProgressHandler.sendMessage(msg);
    }

    /**
     * Drives the loading bar, follows page titles, gates camera and microphone access and opens
     * the file picker.
     */
    private class ExplorerWebViewChromeClient extends WebChromeClient {
        private final WebViewActivity mFragment;

        public ExplorerWebViewChromeClient(WebViewActivity fragment) {
            mFragment = fragment;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Only progress above the current target is animated, each step over 100 ms; for
            // example with target 40, a value of 35 is ignored and 60 animates.
            if (newProgress > mFragment.mProgressHandler.mDstProgressIndex) {
                sendProgressMessage(PROGRESS_PROCESS, newProgress, 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            updateTitle(view.getTitle());
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Custom views such as full-screen video are dismissed at once, so they are never
            // shown.
            callback.onCustomViewHidden();
        }

        @Override
        public void onHideCustomView() {

        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Only pages of the site the browser was opened on get the camera or microphone.
            String startHost = Uri.parse(String.valueOf(getIntent().getStringExtra("url"))).getHost();
            if (startHost != null && startHost.equals(request.getOrigin().getHost())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is kept until the picker result arrives in activityResultLauncher,
            // which passes the chosen Uri back to the page.
            valueCallback = filePathCallback;
            // Any MIME type is offered, whatever fileChooserParams asks for.
            activityResultLauncher.launch("*/*");
            return true;
        }
    }



    // 扫码
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for results that are not from the scanner, and those
        // are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            //判断是否包含二维码
            if (IntentIntegrator.QR_CODE.equalsIgnoreCase(scanResult.getFormatName())) {
                // The command id is read back from BrowserApplication, and the result is sent only
                // if a callback is still waiting for that id.
                String id = BrowserApplication.getId();
                Log.d("扫码结果", id);

                if (!cmdCallBack.containsKey(id))
                    return;

                JSONObject res = new JSONObject();
                res.put("code", 0);
                res.put("data", scanResult.getContents());
                res.put("id", id);
                mProgressHandler.send(PROGRESS_GONE + 3, res);
            }
        }
    }

    /**
     * Called for the login command; by default it closes this activity.
     */
    protected void returnToPageLogin() {
        finish();
    }

    /**
     * The home grid item is hidden unless a subclass returns true here and implements
     * returnToPageHome.
     */
    protected boolean isReturnToPageHome() {
        return false;
    }

    protected void returnToPageHome() {

    }

    /**
     * Carries a callback with an id and error text so message 2 can answer the page without a
     * lookup in cmdCallBack.
     */
    public static class JsCommand {
        private final WebViewBridgeHandler.MessageFinishCallback callback;
        private final String id;
        private final String error;

        public JsCommand(WebViewBridgeHandler.MessageFinishCallback callback, String id, String error) {
            this.callback = callback;
            this.id = id;
            this.error = error;
        }

        public String getError(){
            return error;
        }

        public WebViewBridgeHandler.MessageFinishCallback getCallback() {
            return callback;
        }

        public String getId() {
            return id;
        }
    }
}
