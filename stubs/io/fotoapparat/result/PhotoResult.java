package io.fotoapparat.result;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Stand-in for fotoapparat's PhotoResult: a picture that was taken, as the camera's image bytes. */
public class PhotoResult {
    private final byte[] mImage;

    public PhotoResult(byte[] image) {
        mImage = image;
    }

    public void saveToFile(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mImage);
        } catch (IOException e) {
            Log.e("Fotoapparat", "saving the picture failed", e);
        }
    }

    public PendingResult<BitmapPhoto> toBitmap() {
        return new PendingResult<>(new BitmapPhoto(BitmapFactory.decodeByteArray(mImage, 0, mImage.length), 0));
    }
}
