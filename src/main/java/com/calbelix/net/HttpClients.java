package com.calbelix.net;

import com.calbelix.http.HttpConfig;
import com.calbelix.net.builder.PostFormBuilder;
import com.calbelix.net.builder.RequestBuilder;
import com.calbelix.net.request.RequestCall;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Entry point of the request builders; init() sets the client every built call runs on.
 */
public class HttpClients {

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    private static volatile OkHttpClient client;

    public static void init(HttpConfig config) {
        client = config.getClient();
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            init(HttpConfig.getDefault());
        }
        return client;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static PostFileBuilder postFile() {
        return new PostFileBuilder();
    }

    public static PostBytesBuilder postBytes() {
        return new PostBytesBuilder();
    }

    public static PostFormBuilder postForm() {
        return new PostFormBuilder();
    }

    /**
     * GET with the params appended to the url's query string.
     */
    public static class GetBuilder extends RequestBuilder<GetBuilder> {
        @Override
        public RequestCall build() {
            StringBuilder sb = new StringBuilder(url);
            if (params != null && !params.isEmpty()) {
                char sep = url.indexOf('?') < 0 ? '?' : '&';
                for (Map.Entry<String, String> e : params.entrySet()) {
                    sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                    sep = '&';
                }
            }
            return new RequestCall(newRequest(sb.toString()).get().build());
        }
    }

    public static class PostStringBuilder extends RequestBuilder<PostStringBuilder> {
        private String content;
        private MediaType mediaType;

        public PostStringBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PostStringBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        @Override
        public RequestCall build() {
            RequestBody body = RequestBody.create(content == null ? "" : content, mediaType == null ? TEXT : mediaType);
            return new RequestCall(newRequest(url).post(body).build());
        }
    }

    public static class PostFileBuilder extends RequestBuilder<PostFileBuilder> {
        private File file;
        private MediaType mediaType;

        public PostFileBuilder file(File file) {
            this.file = file;
            return this;
        }

        public PostFileBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        @Override
        public RequestCall build() {
            RequestBody body = RequestBody.create(file, mediaType == null ? STREAM : mediaType);
            return new RequestCall(newRequest(url).post(body).build());
        }
    }

    public static class PostBytesBuilder extends RequestBuilder<PostBytesBuilder> {
        private byte[] bytes;
        private MediaType mediaType;

        public PostBytesBuilder bytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public PostBytesBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        @Override
        public RequestCall build() {
            RequestBody body = RequestBody.create(bytes == null ? new byte[0] : bytes, mediaType == null ? STREAM : mediaType);
            return new RequestCall(newRequest(url).post(body).build());
        }
    }

}
