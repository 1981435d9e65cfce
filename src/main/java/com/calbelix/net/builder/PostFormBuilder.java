package com.calbelix.net.builder;

import com.calbelix.net.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * POST of a url-encoded form, or of a multipart form once files or byte arrays are added.
 */
public class PostFormBuilder extends RequestBuilder<PostFormBuilder> {
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    private final List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
    private MediaType mediaType;

    public PostFormBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * @param files file name to file, each sent under the form field name
     */
    public PostFormBuilder addFiles(String name, Map<String, File> files) {
        for (Map.Entry<String, File> e : files.entrySet()) {
            parts.add(MultipartBody.Part.createFormData(name, e.getKey(), RequestBody.create(e.getValue(), STREAM)));
        }
        return this;
    }

    /**
     * @param bytes file name to content, each sent under the form field name
     */
    public PostFormBuilder addBytes(String name, Map<String, byte[]> bytes) {
        for (Map.Entry<String, byte[]> e : bytes.entrySet()) {
            parts.add(MultipartBody.Part.createFormData(name, e.getKey(), RequestBody.create(e.getValue(), STREAM)));
        }
        return this;
    }

    @Override
    public RequestCall build() {
        RequestBody body;
        if (parts.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
            body = form.build();
            if (mediaType != null) {
                body = rewrap((FormBody) body);
            }
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    multipart.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
            for (MultipartBody.Part part : parts) {
                multipart.addPart(part);
            }
            body = multipart.build();
        }
        return new RequestCall(newRequest(url).post(body).build());
    }

    private RequestBody rewrap(FormBody form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (i > 0) sb.append('&');
            sb.append(form.encodedName(i)).append('=').append(form.encodedValue(i));
        }
        return RequestBody.create(sb.toString(), mediaType);
    }
}
