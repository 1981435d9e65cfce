package com.facebook.react.bridge;

import java.util.ArrayList;

/** Stand-in for React Native's WritableNativeArray: a plain Java list instead of the JNI one. */
public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> mList = new ArrayList<>();

    @Override
    public void pushMap(ReadableMap map) {
        mList.add(map);
    }

    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(mList);
    }

    @Override
    public String toString() {
        return mList.toString();
    }
}
