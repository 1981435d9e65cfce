package io.fotoapparat.result;

import android.graphics.Bitmap;

/** Stand-in for fotoapparat's BitmapPhoto: a picture as a bitmap. */
public class BitmapPhoto {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
