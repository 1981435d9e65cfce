package com.pelbevia.hnsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReactContext reactContext;

    @Before
    public void startApp() {
        OkHttpClientProvider.setOkHttpClientFactory(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        reactContext = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext();
    }

    @Test
    public void startShowsTheReactRootViewWithTheActivityCurrentAndSetsJsNetworking() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof RNGestureHandlerEnabledRootView);
        assertSame(activity, reactContext.getCurrentActivity());
        // JS fetch goes through CustomOkHttpClientFactory's client: no read timeout (OkHttp's own is 10 s)
        assertEquals(0, OkHttpClientProvider.createClient().readTimeoutMillis());
    }

    @Test
    public void relaysActivityResultsToJsByRequestCode() {
        assertEquals("NetReport", relay(9875, Activity.RESULT_OK, new Intent().putExtra("report", "r1")));
        assertEquals(map("report", "r1"), lastEventData());
        assertEquals("获得组网报告", ShadowToast.getTextOfLatestToast());

        relay(1, Activity.RESULT_OK, new Intent().putExtra("uiid", "u").putExtra("task_id", "t").putExtra("order_id", "o"));
        assertEquals(map("uiid", "u", "task_id", "t", "order_id", "o"), lastEventData());

        assertEquals("TestSpeed", relay(222, 222, new Intent().putExtra("up", 10L).putExtra("down", 20L)
                .putExtra("delay", "5").putExtra("loss", "0.1").putExtra("jitter", "2").putExtra("key_connect_speed", 100)));
        assertEquals(map("up", "10", "down", "20", "avgDelay", "5", "lossPercent", "0.1", "avgJitter", "2",
                "connect_speed", "100"), lastEventData());

        // Anything else, such as a cancelled resource check, goes out whole with its codes.
        assertEquals("NetworkMedical", relay(1, Activity.RESULT_CANCELED, new Intent().putExtra("k", "v")));
        assertEquals(map("k", "v", "requestCode", 1, "resultCode", Activity.RESULT_CANCELED), lastEventData());
    }

    @Test
    public void configurationChangeIsBroadcastWithoutRecreatingTheActivity() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        assertSame(activity, controller.get());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("onConfigurationChanged", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    /** Starts an outside activity for a result as the native module does, and hands it the result. */
    private String relay(int requestCode, int resultCode, Intent data) {
        Intent request = new Intent().setClassName("com.example.other", "com.example.other.Task");
        reactContext.startActivityForResult(request, requestCode, null);
        shadowOf(activity).receiveResult(request, resultCode, data);
        List<Object[]> calls = reactContext.getJSCalls();
        return (String) calls.get(calls.size() - 1)[0];
    }

    private Map<String, Object> lastEventData() {
        List<Object[]> calls = reactContext.getJSCalls();
        return ((ReadableMap) calls.get(calls.size() - 1)[1]).toHashMap();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
