/*
 * Exposes native Android features to React Native JavaScript under the module name "FlagSecure":
 * screen capture protection, label printing, audio playback, local notifications, Wi-Fi and
 * installed-app queries, launching other activities with string extras, and calls into several
 * SDKs. Results come back to JS in one of three ways. They arrive through a Callback argument,
 * through "printResult" events on the device event emitter, or, for activities started with a
 * request code, through MainActivity.onActivityResult, which turns those results into JS events.
 * The helper field keeps the latest SimServiceHelper reachable between calls.
 */
package com.pelbevia.hnsg;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.template.TemplateUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.dravitor.bkprinter.BKPrinter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenritor.network.sdk.NetworkSdk;
import com.melrenix.autoregister.AutoRegisterActivity;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.pelbevia.browser.activity.WebViewActivity;
import com.calbelix.mobileiq.app.activity.SDKSpeedTestActivity;
import com.calbelix.mobileiq.sdk.CalbelixManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FlagSecureModule extends ReactContextBaseJavaModule {
    /**
     * Holds the SimServiceHelper from the latest readSn call; each call replaces it with a newly
     * created and bound instance.
     */
    SimServiceHelper helper;

    FlagSecureModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.FlagSecure, so changing this string breaks every
        // JS caller.
        return "FlagSecure";
    }

    @ReactMethod
    public void closeApp () {
        // finish closes the current activity first; System.exit(0) then ends the whole process,
        // taking any other activities and the JS runtime with it.
        getCurrentActivity().finish();
        System.exit(0);
    }



    @ReactMethod
    public void testStartActivty(final String url) {
        // The launch is posted to the UI thread of the activity that is current when the call
        // arrives.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = getCurrentActivity();
                Intent intent = new Intent(currentActivity, WebViewActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the
                // application context rather than an activity; the address travels in the "url"
                // extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                getReactApplicationContext().startActivity(intent);
            }
        });
    }


    @ReactMethod
    public void PrintPinSheng(final String xmlStr) {
        // The print call is posted to the UI thread of the current activity, which is also the
        // context handed to the print utilities.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // TemplateUtils turns the XML string into labels for previewPrint. Both callbacks
                // below emit the same "printResult" event, with printResult "1" for success or "0"
                // for an error, and with source "pinsheng" so JS can tell this printer from the
                // other one.
                WwPrintUtils.getInstance(getCurrentActivity()).previewPrint(TemplateUtils.initLabels(getCurrentActivity(),xmlStr) ,new IPrintLabelCallback() {
                    @Override
                    public void OnPrintSuccessEvent() {
                        WritableMap params = Arguments.createMap();
                        params.putString("printResult", "1");
                        params.putString("source", "pinsheng");
                        ReactContext context = getReactApplicationContext();
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("printResult", params);
                    }

                    @Override
                    public void OnPrintErrorEvent(WwCommon.PrintResult printResult) {
                        WritableMap params = Arguments.createMap();
                        params.putString("printResult", "0");
                        params.putString("source", "pinsheng");
                        // errorMsg carries the PrintResult's toString text so JS can show or log
                        // the cause.
                        params.putString("errorMsg", printResult.toString());
                        ReactContext context = getReactApplicationContext();
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("printResult", params);
                    }
                });

            }
        });
    }

    @ReactMethod
    public void PrintBaike(final String xmlStr) {
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike PrintPinSheng, printResult here holds the readable text from
                // getResultInfo rather than "1"/"0", so JS must check source "baike" before
                // interpreting it.
                BKPrinter.printLabel(getCurrentActivity(), xmlStr, new BKPrinter.IPrintCallback() {
                    @Override
                    public void onComplete(BKPrinter.PrintResult result) {
                        // The same result text is also shown as a long toast on the current
                        // activity.
                        Toast.makeText(getCurrentActivity(), BKPrinter.getResultInfo(result), Toast.LENGTH_LONG).show();
                        WritableMap params = Arguments.createMap();
                        params.putString("printResult", BKPrinter.getResultInfo(result));
                        params.putString("source", "baike");
                        ReactContext context = getReactApplicationContext();
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("printResult", params);
                    }
                });

            }
        });

    }

    @ReactMethod
    public void playAudio(String path){
        // A new player per call lets sounds overlap; each player releases itself when playback
        // completes or when loading fails.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            Uri uri = Uri.fromFile(new File(path));
            mediaPlayer.setDataSource(getReactApplicationContext(), uri);
            // prepare loads synchronously, blocking the calling thread until the file is ready or
            // an IOException is thrown.
            mediaPlayer.prepare();//加载音频
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();//播放
        } catch (IOException e) {
            // On a load failure the player is released at once so its native resources are not
            // held.
            mediaPlayer.release();
            Log.i("error", e.toString());
        }
    }

    @ReactMethod
    public void nativePush(String title, String desc){
        // The builder and the channel below share the id "channel_01". On Android 8.0 and later a
        // notification posted to a channel that was never created is not shown, which is why the
        // channel block exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getReactApplicationContext(), "channel_01");

        NotificationManager manager = (NotificationManager) getReactApplicationContext().getSystemService(getReactApplicationContext().NOTIFICATION_SERVICE);
        NotificationChannel channel;

        // Tapping the notification opens MainActivity through an immutable PendingIntent with
        // request code 0, so repeated pushes reuse the same PendingIntent.
        Intent intent = new Intent(getReactApplicationContext(), MainActivity.class);

        PendingIntent pi = PendingIntent.getActivity(getReactApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        builder.setContentTitle(title)                             //标题
                .setContentText(desc)           //详情（文本形式）
                .setSmallIcon(R.drawable.ic_launcher)               //小图标
                .setTicker("收到小明Android发送过来的信息~")                       //通知首次出现在通知栏，带上升动画效果的
                .setWhen(System.currentTimeMillis())                           //通知产生的时间，会在通知信息里显示
                .setLargeIcon(BitmapFactory.decodeResource(getReactApplicationContext().getResources(), R.drawable.ic_launcher))    // 通知栏大图标
                .setContentIntent(pi)                               //点击是跳转
                .setAutoCancel(true);                               //点击跳转后，消失图标

        // Importance, lights and the vibration pattern take effect only when the channel is first
        // created. Later calls with the same id can update only its name and description, so
        // changing these settings needs a new channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            //只有 Android 8.0 以上版本才加
            channel = new NotificationChannel(
                    "channel_01",
                    "notice tunnal",
                    NotificationManager.IMPORTANCE_HIGH);
            // The channel description is replaced by each message's desc, because the channel is
            // re-registered on every push.
            channel.setDescription(desc);
            channel.enableLights(true);//是否开启指示灯
            channel.setLightColor(Color.RED); //指示灯颜色
            channel.enableVibration(true); //是否振动
            channel.setVibrationPattern(vibrate);
            manager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Assigning defaults replaces whatever defaults the builder set, leaving only the default
        // sound; on 8.0 and later, sound is governed by the channel instead.
        notification.defaults=Notification.DEFAULT_SOUND;//收到消息后的提示
        // The fixed id 1 makes each push replace the previous notification instead of stacking a
        // new one.
        manager.notify(1, notification);
    }




    @ReactMethod
    public void setFlag() {
        // The window flag is changed on the UI thread that owns the activity's views.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = getCurrentActivity();
                // FLAG_SECURE keeps this window out of screenshots and screen recordings and off
                // non-secure displays. It affects only the activity that is current at call time
                // and lasts until clearFlag runs or that activity ends.
                currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    @ReactMethod
    public void clearFlag() {
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = getCurrentActivity();
                // Removes only FLAG_SECURE and leaves the window's other flags as they were.
                currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }


    @ReactMethod
    public void  startSpeedTest(){
        // Starts the SDK's speed test with no parameters; nothing is returned to JS from here.
        CalbelixManager.startSpeedTest();
    }

    @ReactMethod
    public void  startSpeedTestStr(String serverAddress,String account){
        Activity currentActivity = getCurrentActivity();
        // Request code 222 pairs with MainActivity.onActivityResult, which emits "TestSpeed" only
        // when the result code is also 222.
        Intent intent = new Intent(currentActivity, SDKSpeedTestActivity.class);
        intent.putExtra("serverAddress",serverAddress);
        intent.putExtra("account",account);
        // ReactContext.startActivityForResult launches through the current activity, so the result
        // returns to that activity's onActivityResult.
        getReactApplicationContext().startActivityForResult(intent,222,null);
    }


    @ReactMethod
    public void intent(String packageName,String className,ReadableMap extrasMap, Callback callback){
        // This is an explicit launch by package and class name. A missing component raises
        // ActivityNotFoundException, which is caught and logged. A result with request code 1 and
        // RESULT_OK comes back through MainActivity as the "ResourceCheck" event.
        ComponentName componentName = new ComponentName(packageName, className);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // 处理数据
        Uri data = Uri.parse("abc");
        intent.setData(data);

        // Every extra is sent as a String. JS numbers arrive in a ReadableMap as Double, so 3 is
        // sent as "3.0", and a null value stays null.
        Iterator<Map.Entry<String, Object>> iter = extrasMap.getEntryIterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            intent.putExtra(entry.getKey(),Objects.toString(entry.getValue(), null));
        }
        try {
            getReactApplicationContext().startActivityForResult(intent, 1,null);
        } catch (ActivityNotFoundException e) {
            Log.w("TAG", "err: ", e);
        }
    }

    @ReactMethod
    public void intentYS(String packageName,String className,ReadableMap extrasMap, Callback callback){
        ComponentName componentName = new ComponentName(packageName, className);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setFlags(101);
        // Extras are converted the same way as in intent, and the result takes the same request
        // code 1 route.
        Iterator<Map.Entry<String, Object>> iter = extrasMap.getEntryIterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            intent.putExtra(entry.getKey(),Objects.toString(entry.getValue(), null));
        }
        try {
            getReactApplicationContext().startActivityForResult(intent, 1,null);
        } catch (ActivityNotFoundException e) {
            Log.w("TAG", "err: ", e);
        }
    }

    @ReactMethod
    public void getAllInstallApplication( Callback callback){
        Activity currentActivity = getCurrentActivity();
        PackageManager packageManager = currentActivity.getPackageManager();
        // Each installed package adds one {name, packageName} entry, where name is the
        // user-visible label loaded from the package manager; the whole array goes to callback in
        // a single call.
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        WritableArray array = new WritableNativeArray();
        for (PackageInfo packageInfo : installedPackages) {
            WritableMap map = new WritableNativeMap();
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            map.putString("name",applicationInfo.loadLabel(currentActivity.getPackageManager()).toString());
            map.putString("packageName",applicationInfo.packageName);
            array.pushMap(map);
        }
        callback.invoke(array);
    }


    @ReactMethod
    public void intentWT(String account,String password, Callback callback){
        // This targets a fixed component, and its result comes back under request code 1, so it
        // follows the same ResourceCheck route as intent.
        ComponentName componentName = new ComponentName("com.eastcom.hnfb","com.eastcom.hnfb.MainActivity");
        Intent intent = new Intent();
        intent.setComponent(componentName);

        // Account and password are joined around a fixed literal into one string, which CryptoUtil
        // encrypts before it leaves the app as the "userInfo" extra.
        String userinfo = "account="+account+"Жwrkfmno="+password;
        //加密传递
        intent.putExtra("userInfo",CryptoUtil.encrypt(userinfo));

        try {
            getReactApplicationContext().startActivityForResult(intent, 1,null);
        } catch (ActivityNotFoundException e) {
            Log.w("TAG", "err: ", e);
        }
    }

    @ReactMethod
    public void intentWithoutResult(String packageName,String className,ReadableMap extrasMap){
        Intent intent = new Intent();
        // No result is requested, so nothing returns to MainActivity; NEW_TASK is needed because
        // the start goes through the application context.
        intent.setClassName(packageName, className);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Values are put into a Bundle as strings, converted the same way as in intent.
        Bundle bundle = new Bundle();
        Iterator<Map.Entry<String, Object>> it = extrasMap.getEntryIterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            bundle.putString(entry.getKey(),Objects.toString(entry.getValue(), null));
        }

        try {
            intent.putExtras(bundle);
            getReactApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("TAG", "err: ", e);
        }
    }

    @ReactMethod
    public void intentWithActionWithResult(String action ,ReadableMap extrasMap){
        Intent intent = new Intent();
        // The intent is resolved by its action alone. Request code 223 matches no specific branch
        // in MainActivity.onActivityResult, so any extras returned come back through the catch-all
        // "NetworkMedical" event together with requestCode and resultCode.
        intent.setAction(action);
        Bundle bundle = new Bundle();
        Iterator<Map.Entry<String, Object>> it = extrasMap.getEntryIterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            bundle.putString(entry.getKey(),Objects.toString(entry.getValue(), null));
        }

        try {
            intent.putExtras(bundle);
            getReactApplicationContext().startActivityForResult(intent, 223,null);
        } catch (ActivityNotFoundException e) {
            Log.w("TAG", "err: ", e);
        }
    }

    @ReactMethod
    public void intentWithAction(String action ,ReadableMap extrasMap){
        Intent intent = new Intent();
        // This is the fire-and-forget variant: NEW_TASK for the application-context start, and no
        // result route.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);

        Bundle bundle = new Bundle();
        Iterator<Map.Entry<String, Object>> it = extrasMap.getEntryIterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            bundle.putString(entry.getKey(),Objects.toString(entry.getValue(), null));
        }

        try {
            intent.putExtras(bundle);
            getReactApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("TAG", "err: ", e);
        }
    }

    /**
     * Vibration pattern in milliseconds for the notification channel: the first value is the delay
     * before vibrating, then on and off durations alternate.
     */
    static long[] vibrate = {100, 200, 300, 400, 500, 400, 300, 200, 400};

    @ReactMethod
    public void getWIFIInfo(Callback callback){
        // Reads the current connection through the application's WifiManager and hands a single
        // map to callback; SSID comes back wrapped in double quotes when it decodes as UTF-8.
        Activity currentActivity = getCurrentActivity();
        Application currentAApplication = currentActivity.getApplication();
        WifiManager wifiManager = (WifiManager) currentAApplication.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        WritableMap map = new WritableNativeMap();
        map.putString("BSSID",wifiInfo.getBSSID());
        map.putString("SSID",wifiInfo.getSSID());
        map.putInt("IP",wifiInfo.getIpAddress());
        map.putString("MAC",wifiInfo.getMacAddress());
        map.putInt("NetID",wifiInfo.getNetworkId());
        map.putInt("LinkSpeed",wifiInfo.getLinkSpeed());
        // Rssi is in dBm and LinkSpeed is in Mbps, as WifiInfo reports them.
        map.putInt("Rssi",wifiInfo.getRssi());
        callback.invoke(map);
    }

    @ReactMethod
    public void setNetworkInfo(String id,String name,String phone){
        // The three values go to NetworkSdk as one map under the keys id, name and phone.
        HashMap<String, String> custom = new HashMap<String, String>();

// 第三方传值
        custom.put("id", id);
        custom.put("name", name);
        custom.put("phone", phone);

        NetworkSdk.getInstance().setNetworkInfo(custom);
    }

    @ReactMethod
    public void launcNetWorkDesign(ReadableMap map){
        // toHashMap copies every key of the JS map, so whatever JS sends reaches the SDK before
        // the design screen opens on the current activity. A report returned under
        // NetworkSdk.REQUEST_CODE is emitted by MainActivity as "NetReport".
        HashMap hashMap = map.toHashMap();
        NetworkSdk.getInstance().setNetworkInfo(hashMap);
        NetworkSdk.getInstance().launchNetworkDesign(getCurrentActivity());
    }


    @ReactMethod
    public void openFile(String filePath) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("style", "1");
        params.put("local", "true");
        params.put("memuData", "jsondata");
        // The file is opened with a fixed set of reader options, and the value passed to the
        // callback is ignored.
        QbSdk.openFileReader(getReactApplicationContext(), filePath, params,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
    }

    @ReactMethod
    public void YXWZSecret(String content,String key,Callback callback){
        // Encoding runs synchronously, and the encoded string is handed straight to callback.
        String encode = SinoEncryptor.encode(content, key);
        callback.invoke(encode);
    }

    @ReactMethod
    public void autoRegisnTest(ReadableMap extrasMap, Callback callback){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Extras become strings as in intent before the intent is pointed at AutoRegisterActivity
        // inside this app; NEW_TASK is needed because the start goes through the application
        // context.
        Bundle bundle = new Bundle();
        Iterator<Map.Entry<String, Object>> it = extrasMap.getEntryIterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            bundle.putString(entry.getKey(),Objects.toString(entry.getValue(), null));
        }

        intent.putExtras(bundle);


        intent.setClass(getReactApplicationContext(),AutoRegisterActivity.class);
        try {
            getReactApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("TAG", "err: ", e);
        }
    }

    @ReactMethod
    public void readSn(){
        // Each call builds a new helper whose callbacks show the serial or write message as a long
        // toast; nothing is sent to JS.
        helper = new SimServiceHelper(getReactApplicationContext(), new SimServiceHelper.CallBack() {
            @Override
            public void onSnRead(boolean b, String sn) {
                Toast.makeText(getReactApplicationContext()  ,sn,Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSimDataWrite(boolean b, String s) {
                Toast.makeText(getReactApplicationContext()  ,s,Toast.LENGTH_LONG).show();
            }
        });
        // 启动远程实例
        helper.onCreate();

        // onCreate only begins binding and returns before the service connects, so this read
        // usually finds no driver yet and retries every 600 ms until the connection is up.
        helper.readSn();
    }




}
