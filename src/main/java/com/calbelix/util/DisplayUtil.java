package com.calbelix.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/**
 * Sizes for the drawn dials: dp to pixels, a measured size within a measure spec, the height of a
 * paint's text, and a speed number with two decimals.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String formatNumber(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * The exact size when the spec gives one, else the default, no larger than an at-most bound.
     */
    public static int measureSize(int measureSpec, int defaultSize) {
        int size = View.MeasureSpec.getSize(measureSpec);
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.EXACTLY:
                return size;
            case View.MeasureSpec.AT_MOST:
                return Math.min(defaultSize, size);
            default:
                return defaultSize;
        }
    }

    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}
