/*
 * Gives a view's start and end padding through one provider, picked once in the static initializer
 * by API level. On API 17 and above, the provider reads getPaddingStart and getPaddingEnd, which
 * follow layout direction. Below that, start and end fall back to the left and right padding.
 */
package com.calbelix.mobileiq.widget.wraplayout;

import android.os.Build;
import android.view.View;

class PaddingCompat {
    private static final PaddingProvider impl;
    static {
        // SDK_INT is fixed for the process, so impl is chosen once and never changes afterwards.
        if (Build.VERSION.SDK_INT >= 17) {
            impl = new PaddingApi17();
        } else {
            impl = new PaddingBase();
        }
    }

    static int getStartPadding(View view) {
        return impl.getStartPadding(view);
    }

    static int getEndPadding(View view) {
        return impl.getEndPadding(view);
    }

    /**
     * Overrides both base methods, so nothing from PaddingBase runs on API 17 and above.
     */
    private static class PaddingApi17 extends PaddingBase {
        @Override
        public int getStartPadding(View view) {
            return view.getPaddingStart();
        }

        @Override
        public int getEndPadding(View view) {
            return view.getPaddingEnd();
        }
    }

    private static class PaddingBase implements PaddingProvider {
        @Override
        public int getStartPadding(View view) {
            return view.getPaddingLeft();
        }

        @Override
        public int getEndPadding(View view) {
            return view.getPaddingRight();
        }
    }

    private interface PaddingProvider {
        int getStartPadding(View view);

        int getEndPadding(View view);
    }
}
