package io.fotoapparat.facedetector;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for fotoapparat's face detector (a native library, not served): it finds in every image the faces that
 * it was told of with {@link #setFaces} (by a test or the start runner), none at first.
 */
public class FaceDetector {
    private volatile List<RectF> mFaces = new ArrayList<>();

    public static FaceDetector create(Context context) {
        return new FaceDetector();
    }

    public void setFaces(List<RectF> faces) {
        mFaces = new ArrayList<>(faces);
    }

    public List<RectF> detectFaces(byte[] image, int width, int height, int rotation) {
        return new ArrayList<>(mFaces);
    }
}
