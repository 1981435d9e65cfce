package com.pelbevia.hnsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import cn.com.ixvodor.extapi.permissions.WwPermissionsUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.pelbevia.browser.activity.WebViewActivity;
import com.zenritor.network.sdk.NetworkDesignActivity;
import com.zenritor.network.sdk.NetworkSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** FlagSecure's jobs as JS calls them, joined to the printers, the browser and the network-design SDK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlagSecureJobsTest {
    private static final String PINSHENG_XML = "<Print><Code>A1</Code><EntityTypeId>1001</EntityTypeId><Text>t0</Text>"
            + "<Text>t1</Text><Text>t2</Text><Text>t3</Text><Text>t4</Text><Text>t5</Text></Print>";

    private MainActivity activity;
    private FlagSecureModule module;
    private ReactContext reactContext;

    @Before
    public void startAppAndFindTheModule() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instanceManager =
                ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        reactContext = instanceManager.getCurrentReactContext();
        for (NativeModule candidate : instanceManager.getNativeModules()) {
            if (candidate.getName().equals("FlagSecure")) {
                module = (FlagSecureModule) candidate;
            }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void printPinShengEmitsOneWithABondedPrinterAndZeroWithout() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WwPermissionsUtils.PRINT_PERMISSIONS);
        bondPrinter("P30-8812", BluetoothDevice.BOND_BONDED);
        module.PrintPinSheng(PINSHENG_XML);
        printOnPreview(1);
        assertEquals("1", lastEvent("printResult").get("printResult"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        module.PrintPinSheng(PINSHENG_XML);
        printOnPreview(2);
        Map<String, Object> result = lastEvent("printResult");
        assertEquals("0", result.get("printResult"));
        assertEquals("pinsheng", result.get("source"));
    }

    @Test
    public void printPinShengPrintsOnTheWifiPrinterThePhoneIsJoinedTo() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WwPermissionsUtils.PRINT_PERMISSIONS);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("P50-0123"); // Android reports it quoted
        shadowOf(wifi).setConnectionInfo(joined);
        module.PrintPinSheng(PINSHENG_XML);
        printOnPreview(1);
        assertEquals("1", lastEvent("printResult").get("printResult"));

        // a label with a text left out prints with that line empty
        module.PrintPinSheng(PINSHENG_XML.replace("<Text>t5</Text>", ""));
        printOnPreview(2);
        assertEquals("1", lastEvent("printResult").get("printResult"));
    }

    @Test
    public void printBaikeEmitsTheSuccessText() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        bondPrinter("BK200-0001", BluetoothDevice.BOND_BONDED);
        module.PrintBaike("<Print><Type>1001</Type><Text>Cable 1</Text><Text>ODF-2</Text></Print>");
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> result = lastEvent("printResult");
        assertEquals("打印成功", result.get("printResult"));
        assertEquals("baike", result.get("source"));
    }

    @Test
    public void testStartActivtyOpensTheBrowserOnTheUrl() {
        module.testStartActivty("http://127.0.0.1:8080/page.html");
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/page.html", started.getStringExtra("url"));
    }

    @Test
    public void launcNetWorkDesignStartsTheDesignScreenWithTheNetworkInfo() {
        module.setNetworkInfo("7", "Li", "13800000000");
        WritableNativeMap fromJs = new WritableNativeMap();
        fromJs.putString("address", "Room 3");
        module.launcNetWorkDesign(fromJs);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9875, started.requestCode);
        assertEquals(NetworkDesignActivity.class.getName(), started.intent.getComponent().getClassName());
        Map<String, Object> info = NetworkSdk.getInstance().getNetworkInfo();
        assertEquals("Li", info.get("name"));
        assertEquals("13800000000", info.get("phone"));
        assertEquals("Room 3", info.get("address"));
    }

    private static void bondPrinter(String name, int bondState) {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(printer).setBondState(bondState);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    /** Confirms the label preview and waits until the count-th print result reaches JS. */
    private void printOnPreview(int count) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && events("printResult") < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, events("printResult"));
    }

    private int events(String name) {
        int count = 0;
        for (Object[] call : reactContext.getJSCalls()) {
            count += name.equals(call[0]) ? 1 : 0;
        }
        return count;
    }

    private Map<String, Object> lastEvent(String name) {
        List<Object[]> calls = reactContext.getJSCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (name.equals(calls.get(i)[0])) {
                return ((ReadableMap) calls.get(i)[1]).toHashMap();
            }
        }
        throw new AssertionError("no " + name + " in " + calls.size() + " JS calls");
    }
}
