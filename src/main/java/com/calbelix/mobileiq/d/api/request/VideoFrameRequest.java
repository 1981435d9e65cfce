/*
 * Grabs a still frame from a video URL for ExecutableTask. getResult runs loadFrame synchronously
 * on the calling thread. loadFrame opens the URL with MediaMetadataRetriever, takes a frame and
 * releases the retriever. The resulting Bitmap, or null on any failure, goes into the bundle under
 * "result_extra".
 */
package com.calbelix.mobileiq.d.api.request;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;

import com.calbelix.mobileiq.task2.ExecutableTask;
import com.calbelix.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class VideoFrameRequest implements ExecutableTask.ResultSource {

    private static final String TAG = "RequestVideoFirstFrameAdapter";
    private String url;

    public VideoFrameRequest(String url) {
        this.url = url;
    }

    @Override
    public Bundle getResult() {
        Bundle result = new Bundle();
        // The key is added even when loadFrame returns null, so readers must null-check the extra
        // rather than test for the key.
        result.putParcelable("result_extra", loadFrame(url));
        return result;
    }

    /**
     * Returns null for a null or empty URL, and also when setting the source or extracting the
     * frame throws; such errors are logged only when Logger.enabled is set.
     */
    private Bitmap loadFrame(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            Map<String, String> headers = new HashMap<>();
            // An empty header map selects the setDataSource overload that takes a URI string plus
            // request headers.
            retriever.setDataSource(url, headers);
            // With no time argument the retriever picks a representative frame itself; the call
            // may return null, which is passed on unchanged.
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            if (Logger.enabled) Logger.errorWithStack(TAG, e);
        } finally {
            // Runs on failure too, so the retriever is always released. Since API 29 release()
            // declares an IOException.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                Logger.errorWithStack(TAG, e);
            }
        }
        return bitmap;
    }

}
