package com.pelbevia.hnsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.view.WindowManager;

import com.cmos.smrzdevice.aidl.ISimDriver;
import com.cmos.smrzdevice.aidl.Response;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.melrenix.autoregister.AutoRegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class FlagSecureModuleTest {
    private MainActivity activity;
    private FlagSecureModule module;
    private final List<Object[]> callbacks = new ArrayList<>();

    @Before
    public void startAppAndFindTheModule() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instanceManager =
                ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        for (NativeModule candidate : instanceManager.getNativeModules()) {
            if (candidate.getName().equals("FlagSecure")) {
                module = (FlagSecureModule) candidate;
            }
        }
    }

    @Test
    public void setFlagAndClearFlagToggleFlagSecureOnTheCurrentWindow() {
        module.setFlag();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        module.clearFlag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void getWIFIInfoCallsBackWithTheConnection() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("lab");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(-50);
        shadowOf(info).setLinkSpeed(72);
        WifiManager wifi = (WifiManager) activity.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);

        module.getWIFIInfo(args -> callbacks.add(args));

        Map<String, Object> map = ((ReadableMap) callbacks.get(0)[0]).toHashMap();
        assertEquals("\"lab\"", map.get("SSID"));
        assertEquals("02:00:00:00:00:01", map.get("BSSID"));
        assertEquals(-50, map.get("Rssi"));
        assertEquals(72, map.get("LinkSpeed"));
    }

    @Test
    public void getAllInstallApplicationListsNamesAndPackages() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "com.example.other";
        other.applicationInfo.nonLocalizedLabel = "Other";
        shadowOf(activity.getPackageManager()).installPackage(other);

        module.getAllInstallApplication(args -> callbacks.add(args));

        List<Object> apps = ((WritableNativeArray) callbacks.get(0)[0]).toArrayList();
        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "Other");
        expected.put("packageName", "com.example.other");
        boolean found = false;
        for (Object app : apps) {
            found |= ((ReadableMap) app).toHashMap().equals(expected);
        }
        assertTrue(apps.toString(), found);
    }

    @Test
    public void playAudioStartsTheFile() {
        File file = new File(activity.getCacheDir(), "tip.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        module.playAudio(file.getPath());

        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void nativePushPostsANotificationThatOpensTheApp() {
        module.nativePush("Task", "New order");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel_01", notification.getChannelId());
        assertEquals("Task", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(new ComponentName(activity, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void intentsForAResultCarryTheirExtrasAndRequestCodes() throws Exception {
        module.intent("com.example.res", "com.example.res.Check", map("order", "42"), args -> callbacks.add(args));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(new ComponentName("com.example.res", "com.example.res.Check"), started.intent.getComponent());
        assertEquals("42", started.intent.getStringExtra("order"));
        assertEquals(Uri.parse("abc"), started.intent.getData());

        module.intentYS("com.example.res", "com.example.res.Check", map("order", "43"), args -> callbacks.add(args));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(101, started.intent.getFlags());
        assertEquals("43", started.intent.getStringExtra("order"));

        module.intentWithActionWithResult("com.example.MEDICAL", map("line", "7"));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(223, started.requestCode);
        assertEquals("com.example.MEDICAL", started.intent.getAction());
        assertEquals("7", started.intent.getStringExtra("line"));

        module.intentWT("alice", "pw", args -> callbacks.add(args));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals("com.eastcom.hnfb/.MainActivity", started.intent.getComponent().flattenToShortString());
        assertEquals("account=aliceЖwrkfmno=pw",
                decrypt(started.intent.getStringExtra("userInfo"), BuildConfig.APPLICATION_ID));
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void intentsWithoutAResultStartInANewTask() {
        module.intentWithoutResult("com.example.res", "com.example.res.Home", map("user", "u1"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.example.res.Home", started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("u1", started.getStringExtra("user"));

        module.intentWithAction("com.example.SHOW", map("user", "u2"));
        started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.example.SHOW", started.getAction());
        assertEquals("u2", started.getStringExtra("user"));
    }

    @Test
    public void yxwzSecretCallsBackWithTheTextEncryptedUnderTheKey() throws Exception {
        module.YXWZSecret("13800000000", "k1", args -> callbacks.add(args));
        assertEquals("13800000000", decrypt((String) callbacks.get(0)[0], "k1"));
    }

    @Test
    public void readSnShowsTheSerialOrTheFailure() {
        bindSim(new Response(true, "898600SN01"));
        module.readSn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("898600SN01", ShadowToast.getTextOfLatestToast());

        bindSim(null);
        module.readSn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("读取sn失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openFileStartsTheViewerForAnExistingFileOnly() throws Exception {
        File file = new File(activity.getCacheDir(), "plan.pdf");
        assertTrue(file.createNewFile());
        module.openFile(file.getPath());
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(file), started.getData());
        assertEquals("application/pdf", started.getType());

        module.openFile(new File(activity.getCacheDir(), "gone.pdf").getPath());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void autoRegisnTestStartsTheRegistrationScreenWithItsExtras() {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("loid", "1234567890");
        map.putString("account", "secret");
        map.putString("serverUrl", "http://127.0.0.1:28080/upload");
        module.autoRegisnTest(map, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AutoRegisterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1234567890", started.getStringExtra("loid"));
        assertEquals("secret", started.getStringExtra("account"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The other app's SIM service answers readSn with the response, or fails when it is null. */
    private void bindSim(Response response) {
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.cmos.smrz.sim").setPackage("com.asiainfo.cm10085"),
                new ComponentName("com.asiainfo.cm10085", "com.asiainfo.cm10085.SimService"), new ISimDriver.Stub() {
                    @Override
                    public Response readSn() throws RemoteException {
                        if (response == null) {
                            throw new RemoteException("card reader gone");
                        }
                        return response;
                    }

                    @Override
                    public Response write(String iotParam) {
                        return response;
                    }
                });
    }

    private static WritableNativeMap map(String key, String value) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString(key, value);
        return map;
    }

    private static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
