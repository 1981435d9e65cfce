package com.facebook.react.bridge;

/** Stand-in for React Native's WritableMap: a map that native code hands to JS. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);
}
