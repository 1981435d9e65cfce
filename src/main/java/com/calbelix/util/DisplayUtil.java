package com.calbelix.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/**
 * Sizes and texts for the custom views: dp to pixels, measure specs, text height, dial numbers.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The dial's number text, with two decimals as the speed numbers elsewhere.
     */
    public static String formatNumber(double value) {
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    /**
     * The size a view takes for a measure spec: exactly what an EXACTLY spec asks, the default
     * size capped by an AT_MOST spec, else the default size.
     */
    public static int measureSize(int measureSpec, int defaultSize) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            return specSize;
        } else if (mode == View.MeasureSpec.AT_MOST) {
            return Math.min(defaultSize, specSize);
        }
        return defaultSize;
    }

    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}
