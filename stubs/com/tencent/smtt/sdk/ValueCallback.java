package com.tencent.smtt.sdk;

/** Stand-in for the Tencent X5 SDK's ValueCallback: receives a value. */
public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
