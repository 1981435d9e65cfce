package com.pelbevia.browser.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.pelbevia.browser.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The in-app browser as FlagSecureModule.testStartActivty opens it, on a page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "<html><head><title>Bridge page</title></head><body><script>"
            + "document.addEventListener('QMUIBridgeReady', function () {"
            + " QMUIBridge.send({id: '1', cmd: 'gps'}, function (r) { document.title = r; }); });</script></body></html>";
    private static final String REPORT = "report served on loopback\n";

    private HttpServer server;
    private String base;
    private WebViewActivity activity;
    private ShadowWebView webView;

    /** FileProvider keeps the folders it resolved for the whole JVM, and each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/page.html") ? PAGE : REPORT).getBytes(UTF_8);
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // the intent FlagSecureModule.testStartActivty builds
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", base + "/page.html");
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        idle(Duration.ofMillis(100)); // first frame: the top bar's pre-draw builds the WebView
        webView = shadowOf(activity.mWebView);
        webView.getWebViewClient().onPageFinished(activity.mWebView, webView.getLastLoadedUrl());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** What the page's QMUIBridge.send(data, callback) does: signal a message, then hand the queue over. */
    private String send(String data) {
        webView.getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, "qmui://__QUEUE_MESSAGE__/");
        String queue = "[{\"callbackId\":\"cb_1\",\"data\":" + data + "}]";
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + queue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        idle(Duration.ZERO);
        return webView.getLastEvaluatedJavascript();
    }

    /** The answer that the native side evaluates back into the page for callback cb_1. */
    private static JSONObject answer(String script) throws Exception {
        String prefix = "QMUIBridge._handleResponseFromNative(";
        assertTrue(script, script.startsWith(prefix));
        JSONObject response = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        assertEquals("cb_1", response.getString("callbackId"));
        return new JSONObject(response.getString("data"));
    }

    @Test
    public void pageLoadsWithTheBridge() throws Exception {
        assertEquals(base + "/page.html", webView.getLastLoadedUrl());
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.QMUIBridge"));
        assertTrue(activity.mWebView.getSettings().getUserAgentString().contains(" tong/1.1.89 (Android; "));
        String supported = send("{\"__cmd__\":\"getSupportedCmdList\"}");
        assertTrue(supported, supported.contains("checkFileExist") && supported.contains("scan"));
    }

    @Test
    public void checkFileExistAndDownloadUseTheServedFile() throws Exception {
        String check = "{\"id\":\"c\",\"cmd\":\"checkFileExist\",\"fileName\":\"report.txt\"}";
        assertEquals(1, answer(send(check)).getInt("code"));

        send("{\"id\":\"d\",\"cmd\":\"download\",\"url\":\"" + base + "/files/report.txt\",\"fileName\":\"report.txt\"}");
        File file = new File(activity.getExternalFilesDir("Download"), "report.txt");
        for (int i = 0; i < 250 && (!file.isFile() || shadowOf(Looper.getMainLooper()).isIdle()); i++) { // OkHttp's thread
            Thread.sleep(20);
        }
        idle(Duration.ofSeconds(2));
        JSONObject done = answer(webView.getLastEvaluatedJavascript());
        assertEquals("d", done.getString("id"));
        assertEquals(0, done.getInt("code"));
        assertEquals(REPORT, new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        JSONObject exists = answer(send(check));
        assertEquals(0, exists.getInt("code"));
        assertEquals("c", exists.getString("id"));
    }

    @Test
    public void failedOrIncompleteFileCommands() throws Exception {
        assertEquals("缺少下载路径", answer(send("{\"id\":\"a\",\"cmd\":\"download\",\"fileName\":\"x.txt\"}")).getString("message"));
        assertEquals("不存在", answer(send("{\"id\":\"b\",\"cmd\":\"openFile\",\"fileName\":\"x.txt\"}")).getString("message"));

        // a download the server refuses leaves no file and only tells the user
        String fetch = send("{\"id\":\"d\",\"cmd\":\"download\",\"url\":\"" + base + "/missing/x.txt\",\"fileName\":\"x.txt\"}");
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) { // OkHttp's thread
            Thread.sleep(20);
        }
        idle(Duration.ofSeconds(2));
        assertEquals("下载失败", text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertEquals(fetch, webView.getLastEvaluatedJavascript());
        assertFalse(new File(activity.getExternalFilesDir("Download"), "x.txt").exists());
    }

    @Test
    public void loginLeavesTheBrowserAndAnswers() throws Exception {
        JSONObject login = answer(send("{\"id\":\"l\",\"cmd\":\"login\"}"));
        assertEquals(0, login.getInt("code"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsAnswersTheDeviceLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(34.7466);
        location.setLongitude(113.6253);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        JSONObject gps = answer(send("{\"id\":\"g\",\"cmd\":\"gps\"}"));
        assertEquals(0, gps.getInt("code"));
        assertEquals(34.7466, gps.getJSONObject("data").getDouble("latitude"), 1e-9);
        assertEquals(113.6253, gps.getJSONObject("data").getDouble("longitude"), 1e-9);
    }

    @Test
    public void scanReturnsTheDecodedTextToThePage() throws Exception {
        send("{\"id\":\"s\",\"cmd\":\"scan\"}");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        Robolectric.buildActivity(ScanActivity.class, scan).setup();

        // what the scanner's decoder makes of a QR code holding the text
        BitMatrix matrix = new QRCodeWriter().encode("ONU-SN-0042", BarcodeFormat.QR_CODE, 120, 120);
        int[] pixels = new int[120 * 120];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 120, i / 120) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        Intent result = CaptureManager.resultIntent(new BarcodeResult(new QRCodeReader().decode(bitmap), null), null);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        idle(Duration.ZERO);

        JSONObject answer = answer(webView.getLastEvaluatedJavascript());
        assertEquals("s", answer.getString("id"));
        assertEquals("ONU-SN-0042", answer.getString("data"));
    }

    @Test
    public void commandsWithoutOrWithUnknownNameAreAnsweredAsTheCodeDoes() throws Exception {
        JSONObject missing = answer(send("{\"id\":\"m\"}"));
        assertEquals("未接收到指令", missing.getString("message"));
        // an unknown command gets no answer: the last script is still the queue fetch
        assertEquals("QMUIBridge._fetchQueueFromNative()", send("{\"id\":\"u\",\"cmd\":\"fly\"}"));
    }

    @Test
    public void moreSheetCopiesTheLink() {
        activity.findViewById(R.drawable.custom_topbar_arrow_more).performClick();
        idle(Duration.ofMillis(500));
        View copy = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 1);
        copy.performClick();
        idle(Duration.ofMillis(500));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base + "/page.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void topBarBackGoesBackInThePageThenLeaves() {
        View back = activity.findViewById(R.drawable.custom_topbar_arrow_back);
        webView.pushEntryToHistory(base + "/page.html");
        webView.pushEntryToHistory(base + "/next.html"); // a link followed in the page
        back.performClick();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOfOtherSchemesGoToTheirApps() {
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, "tel:10086"));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, base + "/next.html"));
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        List<Uri[]> chosen = new ArrayList<>();
        webView.getWebChromeClient().onShowFileChooser(activity.mWebView, chosen::add, null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertEquals(file, chosen.get(0)[0]);
    }

    @Test
    public void cameraAndMicrophoneGoOnlyToTheSiteTheBrowserOpened() {
        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{base + "/", "https://other.example/"}) {
            webView.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.add("granted"); }
                @Override public void deny() { answers.add("denied"); }
            });
        }
        assertEquals(List.of("granted", "denied"), answers);
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    private static View find(View view, Object tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
