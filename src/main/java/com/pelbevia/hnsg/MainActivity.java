/*
 * Hosts the React Native root component "hnsg" in a gesture-handler root view and carries activity
 * results back to JavaScript. Before React starts, onCreate shows the splash screen and installs a
 * custom OkHttp client factory. onActivityResult sorts each result by request code and result code
 * into one of four device events: NetReport, ResourceCheck, TestSpeed or NetworkMedical. This is
 * how results of activities launched by FlagSecureModule reach JS. Configuration changes are
 * re-sent as a broadcast.
 */
package com.pelbevia.hnsg;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.zenritor.network.sdk.NetworkSdk;

import org.devio.rn.splashscreen.SplashScreen;

import java.util.Iterator;
import java.util.Set;

public class MainActivity extends ReactActivity {

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The delegate overrides only createRootView, so that gesture handling works throughout the
    // rendered tree.
    return new ReactActivityDelegate(this, getMainComponentName()) {
    @Override
      protected ReactRootView createRootView() {
      return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
    }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebroadcasts each configuration change under action "onConfigurationChanged", with the
    // Configuration in extra "newConfig", for any receiver registered for that action.
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Branches are tried in order, and each needs both codes to match. Anything unmatched,
    // including request code 1 with a non-OK result, falls through to the catch-all else.
    if (requestCode == NetworkSdk.REQUEST_CODE && resultCode == RESULT_OK) {
      String report = data.getStringExtra("report");
      Toast.makeText(this, "获得组网报告", Toast.LENGTH_SHORT).show();
      WritableMap params = Arguments.createMap();
      params.putString("report",report);
      // Events go through whichever React context is current when the result is delivered.
      ReactContext context = this.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("NetReport", params);
    } else if (requestCode == 1 && resultCode == RESULT_OK) {
      String uiid = data.getStringExtra("uiid");
      String task_id = data.getStringExtra("task_id");
      String order_id = data.getStringExtra("order_id");
      WritableMap params = Arguments.createMap();
      params.putString("uiid",uiid);
      params.putString("task_id",task_id);
      params.putString("order_id",order_id);
      ReactContext context = this.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ResourceCheck", params);
    }  else if (requestCode == 222&& resultCode == 222) {
      WritableMap params = Arguments.createMap();
      long up = data.getLongExtra("up", 0);
      long down = data.getLongExtra("down", 0);
      String delayStr = data.getStringExtra("delay");
      String lossStr = data.getStringExtra("loss");
      String jitterStr = data.getStringExtra("jitter");
      int connectSpeed = data.getIntExtra("key_connect_speed", 0);
      // Numbers are sent as strings. A missing "delay" becomes the text "null" through string
      // concatenation, while a missing loss or jitter stays a real null.
      params.putString("up",""+up);
      params.putString("down",""+down);
      params.putString("avgDelay",""+delayStr);
      params.putString("lossPercent",lossStr);
      params.putString("avgJitter",jitterStr);
      params.putString("connect_speed",""+connectSpeed);
      ReactContext context = this.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("TestSpeed", params);
    } else {
      if (data != null){
        //получаем интент, если он не пустой
        WritableMap params = Arguments.createMap();
        Bundle bundle = data.getExtras();
        if (bundle != null) {
          Set<String> keys = bundle.keySet();//получаем набор ключей
          Iterator<String> it = keys.iterator();//создаем итератор ключей
          while (it.hasNext()) {//пробегаемся по всем ключам
            String key = it.next();
            // getString yields null for any extra that is not a String, so such values reach JS as
            // null. requestCode and resultCode are added afterwards and overwrite any extras with
            // the same names.
            params.putString(key, bundle.getString(key));
          }
          params.putInt("requestCode",requestCode);
          params.putInt("resultCode",resultCode);
          ReactContext context = this.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("NetworkMedical", params);
        }
      }
    }
  }
  @Override
  protected void onStart() {
    super.onStart();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The splash screen is shown before super.onCreate, so it covers React startup.
    SplashScreen.show(this);//显示启动页
    Log.e("看看当前手机架构", "onClick: "+System.getProperty("os.arch") );
    //网络请求
    OkHttpClientProvider.setOkHttpClientFactory(new CustomOkHttpClientFactory());
    super.onCreate(savedInstanceState);
  }


  @Override
  protected void onResume() {
    super.onResume();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "hnsg";
  }
}
