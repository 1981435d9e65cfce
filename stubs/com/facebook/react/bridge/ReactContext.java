package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactContext: the app's context plus the current activity. No JS runs here, so each
 * call that native code makes on a JS module (such as an emitted event) is recorded instead, in order.
 */
public class ReactContext extends ContextWrapper {
    private final List<Object[]> mJSCalls = new ArrayList<>();
    private @Nullable WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    getJSCalls().add(args);
                    return null;
                }));
    }

    /** The arguments of each JS module call so far (for RCTDeviceEventEmitter.emit: event name and data). */
    public List<Object[]> getJSCalls() {
        return mJSCalls;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
    }

    public @Nullable Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("no current activity");
        }
        activity.startActivityForResult(intent, code, bundle);
        return true;
    }
}
