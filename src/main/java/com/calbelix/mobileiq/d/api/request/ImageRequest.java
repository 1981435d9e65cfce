/*
 * Downloads and decodes an image for GetFileTask. The task posts the params, passes the response
 * body stream to readStream, which decodes it into the bitmap field, and then calls getResult,
 * which moves that bitmap into the result bundle under "result_extra". The call order readStream
 * then getResult is what gets the bitmap into the result; getResult alone yields an empty bundle.
 */
package com.calbelix.mobileiq.d.api.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.calbelix.mobileiq.task2.GetFileTask;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageRequest implements GetFileTask.Request2 {

    private String url;
    private String session;
    /**
     * Holds the decoded image between readStream and getResult; it is null before a stream is
     * decoded and again after getResult has taken it.
     */
    private Bitmap bitmap;

    public ImageRequest(String url, String session) {
        this.url = url;
        this.session = session;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Bundle getResult() {
        Bundle result = new Bundle();

        // The decoded bitmap is handed out only once
        if (bitmap != null) {
            result.putParcelable("result_extra", bitmap);
            // Clearing the field makes a second getResult call return a bundle without
            // "result_extra", and the request no longer keeps the bitmap alive.
            bitmap = null;
        }

        return result;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        // A new random number on each call makes every request's parameter set differ; the task's
        // debug logging calls getParams again, so the logged value differs from the one sent.
        params.put("random", Math.random() + "");
        params.put("session", session);
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public void readStream(InputStream in) {
        if (in != null) {
            // BitmapFactory.decodeStream returns null when the data can't be decoded, which leaves
            // bitmap null so getResult adds no "result_extra" entry.
            bitmap = BitmapFactory.decodeStream(in);
        }
    }
}
