/*
 * Exposes FaceDetectView to React Native as the native component FaceDetect, creating one view per
 * component instance with the themed React context.
 */
package com.pelbevia.hnsg;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class FaceDetectViewManage extends SimpleViewManager<FaceDetectView> {
    ReactApplicationContext mCallerContext;

    public FaceDetectViewManage(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    public static final String REACT_CLASS = "FaceDetect";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public FaceDetectView createViewInstance(ThemedReactContext reactContext) {
        return new FaceDetectView(reactContext);
    }
    /**
     * Each time JavaScript sets front, the camera switches to the front lens for true or the back
     * lens for false.
     */
    @ReactProp(name = "front")
    public void setFront(FaceDetectView faceDetectView, Boolean front) {
        faceDetectView.changeFront(front);
    }


}
