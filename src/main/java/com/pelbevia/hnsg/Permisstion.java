/*
 * Checks and requests the camera, read-storage and write-storage permissions as one group under
 * request code 5; the group counts as granted only when all three are held, and any missing one
 * triggers a request for all three.
 */
package com.pelbevia.hnsg;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permisstion {
  public static final int REQUEST_CODE = 5;

  private static final String[] permission = {
      Manifest.permission.CAMERA,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
  };

  public static boolean isPermissionGranted(Activity activity) {
    // Before Android 6.0, permissions are granted at install, so the check passes without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      for (int i = 0; i < permission.length; i++) {
        if (ContextCompat.checkSelfPermission(activity, permission[i]) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
      return true;
    }
    return true;
  }

  public static boolean checkPermission(Activity activity) {
    if (isPermissionGranted(activity)) {
      return true;
    }
    // A false return means the answer arrives later in the activity's onRequestPermissionsResult,
    // under REQUEST_CODE.
    ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE);
    return false;
  }
}
