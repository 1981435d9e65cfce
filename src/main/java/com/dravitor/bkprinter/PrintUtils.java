package com.dravitor.bkprinter;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class PrintUtils {

    /** Loads an image from the app's assets; null when it is missing or no application is running. */
    public static Bitmap getImage(String assetName) {
        // No context is handed in: the running application's assets are used.
        try (InputStream in = ActivityThread.currentApplication().getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
