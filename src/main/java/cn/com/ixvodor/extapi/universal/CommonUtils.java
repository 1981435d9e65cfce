package cn.com.ixvodor.extapi.universal;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * View helpers.
 */
public class CommonUtils {

    public static int generateViewId() {
        return View.generateViewId();
    }

    /** Sets the view's height so that its image keeps its aspect ratio across the view's width. */
    public static void setImageMatchView(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        if (drawable == null || params == null || width <= 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        int height = Math.round(width * 1f * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        params.height = height + imageView.getPaddingTop() + imageView.getPaddingBottom();
        imageView.setLayoutParams(params);
    }
}
