package cn.com.ixvodor.extapi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The zoom view of the preview images: one image at a time, filling the dialog; a tap shows the next.
 */
public class PreviewScaleDialog {

    private final Context context;
    private int position;

    public PreviewScaleDialog(Context context) {
        this.context = context;
    }

    /** An index past the end shows the last image. */
    public void show(int index, List<Bitmap> bitmaps) {
        if (!UIUtils.isContextExisted(context) || bitmaps == null || bitmaps.isEmpty()) {
            return;
        }
        List<Bitmap> images = new ArrayList<>(bitmaps);
        position = Math.max(0, Math.min(index, images.size() - 1));
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(images.get(position));
        imageView.setOnClickListener(v -> {
            position = (position + 1) % images.size();
            imageView.setImageBitmap(images.get(position));
        });
        new AlertDialog.Builder(context).setView(imageView).setPositiveButton("关闭", null).show();
    }
}
