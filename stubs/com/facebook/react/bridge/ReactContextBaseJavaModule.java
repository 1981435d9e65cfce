package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

/** Stand-in for React Native's ReactContextBaseJavaModule: a native module that knows its React context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    protected final @Nullable Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}
