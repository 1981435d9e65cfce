/*
 * Picks the runtime permissions needed to connect to a printer by Android version and wraps
 * XXPermissions to request or check them, both requiring an Activity context.
 */
package cn.com.ixvodor.extapi.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import cn.com.hjq.permissions.OnPermissionCallback;
import cn.com.hjq.permissions.XXPermissions;
import cn.com.ixvodor.extapi.toast.ToastUtils;

public class WwPermissionsUtils
{
    public static String[] PRINT_PERMISSIONS=null;//连接打印机时所需要的权限

    static
    {
        // Android 12 and up add BLUETOOTH_SCAN to the Android 11 set of four; earlier versions
        // need only camera and fine location.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)//android 12及以上系统:
        {
            PRINT_PERMISSIONS=new String[]{Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        else if(Build.VERSION.SDK_INT==Build.VERSION_CODES.R)//android 11系统:
        {
            PRINT_PERMISSIONS=new String[]{Manifest.permission.CAMERA,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        else
        {
            PRINT_PERMISSIONS=new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    /**
     * 弹框检查权限
     */
    public static void popPermissionWindow(Context context, OnPermissionCallback callback, String... Permissions)
    {
        // Below Android 11 nothing is requested and the callback is never invoked.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.R)
            return;

        if(context!=null&&context instanceof Activity)
            XXPermissions.with(context).permission(Permissions).request(callback);
        else
            ToastUtils.show("权限检测需要使用Activity的Context");
    }

    /**
     * 检查权限
     */
    public static boolean checkPermission(Context context,String... Permissions)
    {
        // Below Android 11 permissions count as granted; a non-Activity or null context yields
        // false plus a toast.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.R)
            return true;

        if(context!=null&&context instanceof Activity)
            return XXPermissions.isGranted(context,Permissions);

        ToastUtils.show("权限检测需要使用Activity的Context");
        return false;
    }
}
