package cn.com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the repackaged XXPermissions library's result callback (only the type is used here).
 */
public interface OnPermissionCallback {

    void onGranted(List<String> permissions, boolean all);
}
