package com.pelbevia.hnsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import io.fotoapparat.CameraDevice;
import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectViewTest {
    private static final byte[] IMAGE = {1, 2, 3, 4, 5, 6};
    private static final Frame FRAME = new Frame(new Resolution(3, 2), IMAGE, 0);

    private MainActivity activity;
    private ReactApplicationContext reactContext;
    private FaceDetectViewManage manager;
    private FaceDetectView view;

    @Before
    public void mountTheViewAsJsWould() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instanceManager =
                ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        reactContext = (ReactApplicationContext) instanceManager.getCurrentReactContext();
        for (ViewManager viewManager : instanceManager.getOrCreateViewManagers(reactContext)) {
            if (viewManager.getName().equals("FaceDetect")) {
                manager = (FaceDetectViewManage) viewManager;
            }
        }
        view = manager.createView(new ThemedReactContext(reactContext, activity));
    }

    @Test
    public void aFrameWithAFaceSavesThePictureAndEmitsFaceget() throws Exception {
        CameraDevice.get(LensPosition.Front).deliver(FRAME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reactContext.getJSCalls().size());

        // a face that stays for two frames is captured once
        view.faceDetector.setFaces(Collections.singletonList(new RectF(0, 0, 2, 2)));
        CameraDevice.get(LensPosition.Front).deliver(FRAME);
        CameraDevice.get(LensPosition.Front).deliver(FRAME);
        shadowOf(Looper.getMainLooper()).idle();

        File saved = new File(activity.getExternalCacheDir(), "faceDetect.png");
        assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
        List<Object[]> calls = reactContext.getJSCalls();
        assertEquals(1, calls.size());
        assertEquals("faceget", calls.get(0)[0]);
        assertEquals(saved.getPath(), ((ReadableMap) calls.get(0)[1]).toHashMap().get("facePath"));
        assertEquals("1", ((ReadableMap) calls.get(0)[1]).toHashMap().get("size"));
    }

    @Test
    public void frontFalseSwitchesToTheBackLens() {
        view.faceDetector.setFaces(Collections.singletonList(new RectF(0, 0, 2, 2)));
        manager.setFront(view, false);

        CameraDevice.get(LensPosition.Front).deliver(FRAME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reactContext.getJSCalls().size());

        CameraDevice.get(LensPosition.Back).deliver(FRAME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("faceget", reactContext.getJSCalls().get(0)[0]);
    }
}
