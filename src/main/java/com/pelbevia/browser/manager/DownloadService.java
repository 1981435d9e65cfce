package com.pelbevia.browser.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Files the pages download: kept in the app's external Download folder under the name the page gives.
 */
public class DownloadService {

    private static final OkHttpClient client = new OkHttpClient();

    public interface OnDownloadListener {
        void onDownloadFailed();

        void onDownloadSuccess();
    }

    private static File getFile(Context context, String fileName) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), new File(fileName).getName());
    }

    /**
     * Fetches url into fileName; tk and tv, when given, are the name and value of a header (the page's token).
     * The listener is called on OkHttp's thread.
     */
    public static void download(Context context, String url, String fileName, String tk, String tv, OnDownloadListener listener) {
        Request.Builder request = new Request.Builder().url(url);
        if (tk != null && !tk.isEmpty() && tv != null) {
            request.header(tk, tv);
        }
        File file = getFile(context, fileName);
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                File part = new File(file.getPath() + ".part");
                try (Response r = response; InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    part.delete();
                    listener.onDownloadFailed();
                    return;
                }
                if (part.renameTo(file)) {
                    listener.onDownloadSuccess();
                } else {
                    listener.onDownloadFailed();
                }
            }
        });
    }

    public static boolean checkFileExist(Context context, String fileName) {
        return getFile(context, fileName).isFile();
    }

    /** An intent that views the downloaded file, or null when it is not there. */
    public static Intent openFile(Context context, String fileName) {
        File file = getFile(context, fileName);
        if (!file.isFile()) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
                type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
