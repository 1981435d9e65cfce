package com.facebook.react.bridge;

/** Stand-in for React Native's WritableArray: an array that native code hands to JS. */
public interface WritableArray {
    void pushMap(ReadableMap map);
}
