package com.dravitor.bkprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class PrintUtils {

    /** Loads an image from the app's assets; null when it is missing or no application is running. */
    public static Bitmap getImage(String assetName) {
        try {
            // No context is handed in: the running application's assets are used.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            try (InputStream in = app.getAssets().open(assetName)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
