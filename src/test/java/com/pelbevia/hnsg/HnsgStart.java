package com.pelbevia.hnsg;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The program's start (README): under Robolectric, the host here, it builds MainActivity with MainApplication and
 * runs it, then does the React Native host's part of what JS would do, from system properties:
 * <pre>
 *   -Dview=FaceDetect -Dprops='{"front":false}'   mounts a registered view manager's view with its @ReactProp props
 *   -Dcall=FlagSecure.getWIFIInfo -Dargs='[0]'     calls a registered module's @ReactMethod with JSON arguments;
 *                                                  a Callback parameter (any value) prints what it is invoked with
 *   -Dwait=1000                                    milliseconds the main thread then runs
 * </pre>
 * It prints the events emitted to JS, toasts, notifications, started activities and the visible texts, and saves a
 * screenshot to target/hnsg-start.png. Run: {@code mvn -o -ntp test -Dtest=HnsgStart -Dcall=... -Dargs=...}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HnsgStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instanceManager =
                ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext reactContext = (ReactApplicationContext) instanceManager.getCurrentReactContext();
        System.out.println("started " + activity.getComponentName().flattenToShortString());

        String viewName = System.getProperty("view");
        if (viewName != null) {
            mount(activity, reactContext, instanceManager, viewName,
                    new JSONObject(System.getProperty("props", "{}")));
        }
        String call = System.getProperty("call");
        if (call != null) {
            call(instanceManager, call, new JSONArray(System.getProperty("args", "[]")));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.getLong("wait", 1000)));

        for (Object[] jsCall : reactContext.getJSCalls()) {
            System.out.println("event to JS: " + Arrays.deepToString(jsCall));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : notifications.getActiveNotifications()) {
            Bundle extras = notification.getNotification().extras;
            System.out.println("notification: " + extras.get(Notification.EXTRA_TITLE) + ": "
                    + extras.get(Notification.EXTRA_TEXT));
        }
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + started + " extras " + started.getExtras());
        }
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/hnsg-start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/hnsg-start.png");
    }

    private static void mount(MainActivity activity, ReactApplicationContext reactContext,
                              ReactInstanceManager instanceManager, String name, JSONObject props) throws Exception {
        ViewManager manager = null;
        for (ViewManager candidate : instanceManager.getOrCreateViewManagers(reactContext)) {
            manager = candidate.getName().equals(name) ? candidate : manager;
        }
        assertNotNull("no view manager " + name, manager);
        View view = manager.createView(new ThemedReactContext(reactContext, activity));
        for (Method setter : manager.getClass().getMethods()) {
            ReactProp prop = setter.getAnnotation(ReactProp.class);
            if (prop != null && props.has(prop.name())) {
                setter.invoke(manager, view, toJava(props.get(prop.name()), setter.getParameterTypes()[1], name));
            }
        }
        ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).addView(view);
        System.out.println("mounted " + name + " " + props);
    }

    private static void call(ReactInstanceManager instanceManager, String call, JSONArray args) throws Exception {
        String methodName = call.substring(call.indexOf('.') + 1);
        NativeModule module = module(instanceManager, call.substring(0, call.indexOf('.')));
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = toJava(args.get(i), method.getParameterTypes()[i], call);
                }
                System.out.println("call " + call + args);
                method.invoke(module, values);
                return;
            }
        }
        throw new AssertionError("no @ReactMethod " + call + " with " + args.length() + " arguments");
    }

    /** The registered native module of that name, as the bridge finds it for JS. */
    static NativeModule module(ReactInstanceManager instanceManager, String name) {
        NativeModule module = null;
        for (NativeModule candidate : instanceManager.getNativeModules()) {
            module = candidate.getName().equals(name) ? candidate : module;
        }
        assertNotNull("no native module " + name + " registered", module);
        return module;
    }

    /** A JSON value as the bridge would hand it to a parameter of the given type. */
    private static Object toJava(Object json, Class<?> type, String caller) throws Exception {
        if (type == Callback.class) {
            return (Callback) values -> System.out.println("callback of " + caller + ": " + Arrays.deepToString(values));
        }
        if (type == ReadableMap.class) {
            WritableNativeMap map = new WritableNativeMap();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else {
                    map.putString(key, String.valueOf(value));
                }
            }
            return map;
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return json.toString();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) json).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) json).doubleValue();
        }
        return json;
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
