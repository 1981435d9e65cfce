package cn.com.ixvodor.extapi.ui;

import android.app.Activity;
import android.content.Context;

/**
 * Context and screen helpers for the dialogs built in code.
 */
public class UIUtils {

    /** A non-null context that, if it is an Activity, is neither finishing nor destroyed. */
    public static boolean isContextExisted(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
