package com.calbelix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the application's own files.
 */
public class IoUtil {
    private static final String TAG = "IoUtil";

    /**
     * Copies an asset to the same relative path under the application's files directory. The
     * target file is returned even when the asset is missing; it then does not exist.
     */
    public static File copyAsset(String assetPath) {
        File target = new File(CommonUtils2.getApplication().getFilesDir(), assetPath);
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = CommonUtils2.getApplication().getAssets().open(assetPath);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Copy asset " + assetPath + " failed: " + e.getMessage());
        } finally {
            CommonUtils2.closeQuietly(in);
            CommonUtils2.closeQuietly(out);
        }
        return target;
    }
}
