package io.fotoapparat.facedetector.view;

import android.content.Context;
import android.view.View;

/** Stand-in for fotoapparat's RectanglesView, which would draw the found faces (nothing places one here). */
public class RectanglesView extends View {
    public RectanglesView(Context context) {
        super(context);
    }
}
