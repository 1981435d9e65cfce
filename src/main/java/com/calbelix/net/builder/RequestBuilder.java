package com.calbelix.net.builder;

import com.calbelix.net.request.RequestCall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Request;

/**
 * Common part of the request builders: url, headers and parameters; null maps are accepted.
 */
public abstract class RequestBuilder<B extends RequestBuilder<B>> {
    protected String url;
    protected Map<String, String> headers;
    protected Map<String, String> params;

    @SuppressWarnings("unchecked")
    public B url(String url) {
        this.url = url;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B headers(Map<String, String> headers) {
        this.headers = headers;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B params(Map<String, String> params) {
        this.params = params;
        return (B) this;
    }

    public abstract RequestCall build();

    protected Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
        }
        return builder;
    }

    protected static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
