package com.tencent.smtt.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Stand-in for the Tencent X5 SDK's file reader (vendor SDK, not served): instead of its own reader it opens the
 * file in the system's viewer for its type (the params, which style the X5 reader, are not used), then calls back
 * with "opened", or with why it could not.
 */
public class QbSdk {
    public static void openFileReader(Context context, String filePath, HashMap<String, String> params,
                                      ValueCallback<String> callback) {
        File file = new File(filePath);
        if (!file.isFile()) {
            callback.onReceiveValue("no such file: " + filePath);
            return;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), type != null ? type : "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
            callback.onReceiveValue("opened");
        } catch (ActivityNotFoundException e) {
            callback.onReceiveValue("no viewer for " + type);
        }
    }
}
