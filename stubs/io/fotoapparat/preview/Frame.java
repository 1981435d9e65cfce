package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

/** Stand-in for fotoapparat's Frame: one preview image of the camera. */
public class Frame {
    private final Resolution mSize;
    private final byte[] mImage;
    private final int mRotation;

    public Frame(Resolution size, byte[] image, int rotation) {
        mSize = size;
        mImage = image;
        mRotation = rotation;
    }

    public Resolution getSize() {
        return mSize;
    }

    public byte[] getImage() {
        return mImage;
    }

    public int getRotation() {
        return mRotation;
    }
}
