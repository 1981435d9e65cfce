package cn.com.ixvodor.extapi.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap transforms.
 */
public class CanvasUtils {

    /** Rotates clockwise by degrees; a null bitmap or a whole turn gives the input back. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
