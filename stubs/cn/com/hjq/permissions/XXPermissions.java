package cn.com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Stand-in for the repackaged XXPermissions library (runtime permissions): the calls the printer layer makes.
 * Granted permissions are answered at once; others are asked of the Activity, whose onRequestPermissionsResult gets
 * the answer (every caller here passes a null callback).
 */
public final class XXPermissions {

    private static final int REQUEST_CODE = 1025;

    private final Context context;
    private String[] permissions = new String[0];

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions = permissions == null ? new String[0] : permissions;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (isGranted(context, permissions)) {
            if (callback != null) {
                callback.onGranted(Arrays.asList(permissions), true);
            }
            return;
        }
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(permissions, REQUEST_CODE);
        }
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
