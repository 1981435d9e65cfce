/*
 * Wraps the outcome of one request: the url, plus either an okhttp Response when the call
 * completed or only an error message when it failed. Each accessor checks for a missing response
 * or body and falls back to a fixed value (-1, 0, null or an empty array) instead of throwing. The
 * body accessors all read from the same underlying response body.
 */
package com.calbelix.http;

import com.calbelix.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.calbelix.util.CommonUtils2.mapToJson;

/**
 * Can only be constructed inside the package, so outside callers receive instances through the
 * HttpService.Response2 interface.
 */
public class HttpResponse implements HttpService.Response2 {

    private static final String TAG = "HttpInterface.Response";

    /**
     * Read only by getMessage, and only when response is null.
     */
    private String errorMessage;
    private String url;
    private Response response;

    HttpResponse(String url, Response response, String errorMessage) {
        this.errorMessage = errorMessage;
        this.url = url;
        this.response = response;
    }

    @Override
    public int getCode() {
        if (response == null) {
            // -1 lies outside the range of real HTTP status codes and marks a request that never
            // produced a response.
            return -1;
        } else {
            return response.code();
        }
    }

    @Override
    public String getMessage() {
        if (response != null) {
            return response.message();
        } else {
            return errorMessage;
        }
    }

    @Override
    public String getBody() {
        return response == null ? Protocol.HTTP_1_1.toString() : response.protocol().toString();
    }

    @Override
    public Charset getCharset() {
        if (response == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        MediaType mediaType = body.contentType();
        if (mediaType == null) {
            return null;
        }
        // May be null when the Content-Type has no charset parameter, e.g. "application/json"
        // without "; charset=utf-8".
        return mediaType.charset();
    }

    @Override
    public String getContentType() {
        if (response == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        MediaType mediaType = body.contentType();
        if (mediaType == null) {
            return null;
        }
        return mediaType.toString();
    }

    @Override
    public long getContentLength() {
        if (response == null) {
            return 0;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return 0;
        }
        // OkHttp returns -1 here when the length is unknown, so callers can see -1, 0 or a real
        // size.
        return body.contentLength();
    }

    @Override
    public long getElapsedTime() {
        if (response == null) {
            return 0;
        } else {
            return response.sentRequestAtMillis();
        }
    }

    @Override
    public long getTimestamp() {
        if (response == null) {
            return 0;
        } else {
            return response.receivedResponseAtMillis();
        }
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        if (response == null) {
            return null;
        }
        Headers headers = response.headers();
        if (headers == null) {
            return null;
        }
        return headers.toMultimap();
    }

    @Override
    public byte[] getBytes() {
        if (response == null) {
            // Null means no response at all, while an empty array means a response without a body
            // or a failed read.
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return new byte[0];
        }
        try {
            // An OkHttp body can be consumed only once, and getBytes, getBodyString, getBodyReader
            // and getBodyStream all read the same body, so only one of them should be used per
            // response.
            return body.bytes();
        } catch (IOException ex) {
            Logger.debug(TAG, ex.getMessage());
            return new byte[0];
        }
    }

    @Override
    public String getBodyString() {
        if (response == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return body.string();
        } catch (IOException ex) {
            Logger.debug(TAG, ex.getMessage());
            // Read errors are logged at debug level and reported as null, the same value as a
            // missing body.
            return null;
        }
    }

    @Override
    public Reader getBodyReader() {
        if (response == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        return body.charStream();
    }

    @Override
    public InputStream getBodyStream() {
        if (response == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        return body.byteStream();
    }

    @Override
    public boolean isSuccessful() {
        if (response == null) {
            return false;
        }
        return response.isSuccessful();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Builds a JSON-shaped summary of protocol, status, url, media type, charset, headers and
        // the two timing values; for a failed request the code is -1, the message is the stored
        // error and both timing fields are 0.
        StringBuilder builder = new StringBuilder();
        Charset charset = getCharset();

        builder.append("{")
                .append("\"response\": {")
                .append("\"protocol\": \"").append(getBody())
                .append("\",\"code\": ").append(getCode())
                .append(",\"message\": \"").append(getMessage())
                .append("\",\"url\": \"").append(getUrl())
                .append("\",\"mediaType\": \"").append(getContentType())
                .append("\",\"charset\": \"").append(charset == null ? null : getCharset().name())
                .append("\",\"headers\": ").append(mapToJson(getHeaders()))
                .append(",\"sentRequestAtMillis\": ").append(getElapsedTime())
                .append(",\"receivedResponseAtMillis\": ").append(getTimestamp())
                .append("}").append("}");
        return builder.toString();
    }
}
