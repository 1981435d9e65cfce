package com.facebook.react.bridge;

/** Stand-in for React Native's Arguments: makes the maps that native code hands to JS. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
