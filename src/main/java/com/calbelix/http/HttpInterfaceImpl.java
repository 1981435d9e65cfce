/*
 * Implements HttpService on top of the shared HttpClients builders. Each request method picks a
 * builder (the get builder, a string body, a file, a byte array or a form) and fills in the url,
 * headers and body. It then either executes the request and wraps the okhttp Response in an
 * HttpResponse, or enqueues it and hands that wrapper to a Callback2 listener. Many overloads only
 * supply defaults and delegate to a fuller variant. Exceptions raised while building or running a
 * request are caught, logged in most methods, and returned as an HttpResponse with no response and
 * the exception message, so getCode reports -1 and isSuccessful false.
 */
package com.calbelix.http;

import com.calbelix.http.HttpConfig;
import com.calbelix.net.HttpClients;
import com.calbelix.net.builder.PostFormBuilder;
import com.calbelix.net.callback.ResponseCallback;
import com.calbelix.net.request.RequestCall;
import com.calbelix.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

import static com.calbelix.util.CommonUtils2.mapToJson;

/**
 * Package-private and holds no fields of its own; all shared state lives in HttpClients, which the
 * static initializer below configures.
 */
class HttpInterfaceImpl implements HttpService {
    private static final String TAG = "HttpInterface";

    static {
        // Runs once when the class is initialized, which the language guarantees happens before
        // any instance exists, so every method below finds HttpClients already set up with the
        // default HttpConfig.
        HttpClients.init(HttpConfig.getDefault());
    }

    /**
     * Http GET 请求
     *
     * @param url 请求地址
     */
    @Override
    public Response2 get(String url) {
        // Null headers and null params are passed on, so this goes through postForm's get-builder
        // path with nothing extra added.
        return postForm(url, null, null);
    }

    /**
     * Http GET 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     */
    @Override
    public Response2 get(String url, Map<String, String> headers) {
        // Same path as the one-argument form, only with the caller's headers.
        return postForm(url, headers, null);
    }

    /**
     * HTTP POST FORM 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     * @param params  Post参数
     */
    @Override
    public Response2 postForm(String url, Map<String, String> headers, Map<String, String> params) {
        try {
            // The request is built on HttpClients.get(), not on the form builder, and params are
            // handed to that builder, which decides how they are placed in the request.
            RequestCall request = HttpClients.get().url(url)
                    .headers(headers)
                    .params(params)
                    .build();
            // A null error message marks the wrapper as holding a real response;
            // HttpResponse.getMessage then reports the server's status text instead.
            return new HttpResponse(url, request.execute(), null);
        } catch (Exception ex) {
            // Failure logging dumps headers and params as JSON through mapToJson, so the whole
            // request can be read back from the log; the maps are passed even when they are null.
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "Parameter:");
            Logger.json(TAG, mapToJson(params));
            Logger.error(TAG, "Error: " + ex.getMessage());
            // The failed result still keeps the url, so a caller handling several requests can
            // tell which one failed through getUrl.
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    /**
     * HTTP POST FORM ASYNC
     *
     * @param url      请求地址
     * @param headers  请求头
     * @param params   Post参数
     * @param listener 返回参数
     */
    @Override
    public void postFormAsync(String url, Map<String, String> headers, Map<String, String> params, Callback2 listener) {
        try {
            // The listener is called from three places: the error callback, the response-parsing
            // hook, and the outer catch if building or enqueueing throws. It therefore must not be
            // null, even for requests that fail.
            HttpClients.get().url(url)
                    .headers(headers)
                    .params(params)
                    .build()
                    .enqueue(new ResponseCallback() {
                        // Left empty because the listener is notified from parseNetworkResponse,
                        // and the parsed value passed here is whatever handleResponse returns,
                        // which is null.
                        @Override
                        public void onResponse(Object o, int id) {
                        }

                        // Delegates to handleResponse so the raw okhttp Response reaches the
                        // listener unparsed; reading the body is left to the caller through
                        // HttpResponse.
                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            return handleResponse(response, id);
                        }

                        // Only the exception message survives; it is wrapped with a null response,
                        // so the listener sees getCode return -1.
                        @Override
                        public void onError(Call call, Exception ex, int id) {
                            listener.onResponse(new HttpResponse(url, null, ex.getMessage()));
                        }

                        // Not an override but a helper of this anonymous class: it wraps the
                        // response for the listener and returns null as the parsed value.
                        public Object handleResponse(Response response, int id) throws Exception {
                            listener.onResponse(new HttpResponse(url, response, null));
                            return null;
                        }
                    });
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "Parameter:");
            Logger.json(TAG, mapToJson(params));
            Logger.error(TAG, "Error: " + ex.getMessage());
            // Build or enqueue failures are reported through the same listener instead of being
            // thrown, so async callers get a single result path for every outcome.
            listener.onResponse(new HttpResponse(url, null, ex.getMessage()));
        }
    }

    /**
     * Http DELETE 请求
     *
     * @param url 请求地址
     */
    @Override
    public Response2 delete(String url) {
        return postText(url, null, null, "text/plain; charset=utf-8");
    }

    /**
     * Http DELETE 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     */
    @Override
    public Response2 delete(String url, Map<String, String> headers) {
        return postText(url, headers, null, "text/plain; charset=utf-8");
    }

    /**
     * Post Text 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     * @param content 发送的方法内容
     */
    @Override
    public Response2 postText(String url, Map<String, String> headers, String content) {
        // Defaults the Content-Type to UTF-8 plain text; every call to the four-argument form from
        // within this class passes a fixed, non-null type.
        return postText(url, headers, content, "text/plain; charset=utf-8");
    }

    /**
     * Post Text 请求
     *
     * @param url         请求地址
     * @param headers     请求头
     * @param content     发送的方法内容
     * @param contentType Content-Type内容类型
     */
    @Override
    public Response2 postText(String url, Map<String, String> headers, String content, String contentType) {
        try {
            // The body is the content string, typed by parsing contentType with MediaType.parse.
            RequestCall request = HttpClients.postString().url(url)
                    .headers(headers)
                    .content(content)
                    .mediaType(MediaType.parse(contentType))
                    .build();
            return new HttpResponse(url, request.execute(), null);
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            // Content is logged as raw text rather than through mapToJson, since it is a single
            // string.
            Logger.error(TAG, "Content: " + content);
            Logger.error(TAG, "ContentType: " + contentType);
            Logger.error(TAG, "Error: " + ex.getMessage());
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    /**
     * Put Text 请求
     *
     * @param url         请求地址
     * @param headers     请求头
     * @param content     发送的方法内容
     * @param contentType Content-Type内容类型
     */
    @Override
    public Response2 put(String url, Map<String, String> headers, String content, String contentType) {
        try {
            // Built exactly as in postText; the only difference is that the call runs through
            // executeRaw instead of execute.
            RequestCall request = HttpClients.postString().url(url)
                    .headers(headers)
                    .content(content)
                    .mediaType(MediaType.parse(contentType))
                    .build();
            return new HttpResponse(url, request.executeRaw(), null);
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "Content: " + content);
            Logger.error(TAG, "ContentType: " + contentType);
            Logger.error(TAG, "Error: " + ex.getMessage());
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    /**
     * HTTP PUT FORM 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     * @param params  Put参数
     */
    @Override
    public Response2 put(String url, Map<String, String> headers, Map<String, String> params) {
        try {
            // Same get builder, headers and params as postForm, but the call runs through
            // executeForm.
            RequestCall request = HttpClients.get().url(url)
                    .headers(headers)
                    .params(params)
                    .build();
            return new HttpResponse(url, request.executeForm(), null);
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "Parameter:");
            Logger.json(TAG, mapToJson(params));
            Logger.error(TAG, "Error: " + ex.getMessage());
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    /**
     * HTTP PUT 请求
     *
     * @param url         请求地址
     * @param headers     请求头
     * @param filePath    发送的文件路径
     */
    @Override
    public Response2 put(String url, Map<String, String> headers, String filePath) {
        return patch(url, headers, filePath, null);
    }

    /**
     * HTTP PATCH 请求
     *
     * @param url         请求地址
     * @param headers     请求头
     * @param filePath    发送的文件路径
     * @param contentType Content-Type内容类型
     */
    @Override
    public Response2 patch(String url, Map<String, String> headers, String filePath, String contentType) {
        try {
            // new File(filePath) throws NullPointerException on a null path, and the catch below
            // turns that into a failed HttpResponse like any other error.
            RequestCall request = HttpClients.postFile().url(url)
                    .headers(headers)
                    .file(new File(filePath))
                    .mediaType(contentType == null ? null : MediaType.parse(contentType))
                    .build();
            return new HttpResponse(url, request.execute(), null);
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "File Path: " + filePath);
            Logger.error(TAG, "ContentType: " + contentType);
            Logger.error(TAG, "Error: " + ex.getMessage());
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    /**
     * HTTP 文件异步请求
     * @param url 请求地址
     * @param headers 请求头
     * @param filePath 发送的文件路径
     * @param listener 返回参数
     */
    @Override
    public void getAsync(String url, Map<String, String> headers, String filePath, Callback2 listener) {
        postTextAsync(url, headers, filePath, null, listener);
    }

    @Override
    public void postTextAsync(String url, Map<String, String> headers, String filePath, String contentType, Callback2 listener) {
        try {
            // Same file-body setup as patch, but enqueued; the callback below reports to the
            // listener the same way the one in postFormAsync does.
            HttpClients.postFile().url(url)
                    .headers(headers)
                    .file(new File(filePath))
                    .mediaType(contentType == null ? null : MediaType.parse(contentType))
                    .build()
                    .enqueue(new ResponseCallback() {
                        @Override
                        public void onResponse(Object o, int id) {
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            return handleResponse(response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            listener.onResponse(new HttpResponse(url, null, e.getMessage()));
                        }

                        public Object handleResponse(Response response, int id) throws Exception {
                            listener.onResponse(new HttpResponse(url, response, null));
                            return null;
                        }
                    });
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "File Path:" + filePath);
            Logger.error(TAG, "ContentType: " + contentType);
            Logger.error(TAG, "Error: " + ex.getMessage());
            listener.onResponse(new HttpResponse(url, null, ex.getMessage()));
        }
    }

    /**
     * Post Bytes 请求
     *
     * @param url         请求地址
     * @param headers     请求头
     * @param bytes         发送的文件内容
     * @param contentType Content-Type内容类型
     */
    @Override
    public Response2 postBytes(String url, Map<String, String> headers, byte[] bytes, String contentType) {
        try {
            // The byte array is sent as the body; as with files, a null contentType is forwarded
            // as a null media type.
            RequestCall request = HttpClients.postBytes().url(url)
                    .headers(headers)
                    .bytes(bytes)
                    .mediaType(contentType == null ? null : MediaType.parse(contentType))
                    .build();
            return new HttpResponse(url, request.execute(), null);
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "ContentType: " + contentType);
            Logger.error(TAG, "Error: " + ex.getMessage());
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    @Override
    public void postBytesAsync(String url, Map<String, String> headers, byte[] bytes, String contentType, Callback2 listener) {
        try {
            // Asynchronous counterpart of postBytes, reporting success, network errors and build
            // failures through the listener.
            HttpClients.postBytes().url(url)
                    .headers(headers)
                    .bytes(bytes)
                    .mediaType(contentType == null ? null : MediaType.parse(contentType))
                    .build()
                    .enqueue(new ResponseCallback() {
                        @Override
                        public void onResponse(Object o, int id) {
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            return handleResponse(response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            listener.onResponse(new HttpResponse(url, null, e.getMessage()));
                        }

                        public Object handleResponse(Response response, int id) throws Exception {
                            listener.onResponse(new HttpResponse(url, response, null));
                            return null;
                        }
                    });
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            // Only the headers and the type are logged; the byte content itself is not.
            Logger.error(TAG, "ContentType: " + contentType);
            Logger.error(TAG, "Error: " + ex.getMessage());
            listener.onResponse(new HttpResponse(url, null, ex.getMessage()));
        }
    }

    /**
     * Post JSON 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     * @param obj 发送的JSON对象
     */
    @Override
    public Response2 postJson(String url, Map<String, String> headers, JSONObject obj) {
        // A null JSONObject is sent as the empty object "{}" instead of failing; for example,
        // postJson(url, null, null) posts {} with application/json; charset=utf-8.
        return postText(url, headers, obj == null ? "{}" : obj.toString(), "application/json; charset=utf-8");
    }

    /**
     * Post Form 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     * @param params  Post参数
     */
    @Override
    public Response2 patch(String url, Map<String, String> headers, Map<String, String> params) {
        try {
            // Uses the form builder without setting a media type; the type in the error log below
            // is written out as fixed text, not read from the request.
            RequestCall request = HttpClients.postForm().url(url)
                    .headers(headers)
                    .params(params)
                    .build();
            return new HttpResponse(url, request.execute(), null);
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "Content:");
            Logger.json(TAG, mapToJson(params));
            Logger.error(TAG, "ContentType: application/x-www-form-urlencoded; charset=utf-8");
            Logger.error(TAG, "application/x-www-form-urlencoded; charset=utf-8");
            Logger.error(TAG, "Error: " + ex.getMessage());
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    /**
     * HTTP POST 文件请求
     *
     * @param url        请求地址
     * @param headers    请求头
     * @param params     Post参数
     * @param name       name=后面的内容
     * @param type       上传时file的key
     * @param file       发送的文件
     */
    @Override
    public Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> params, String name, String type, File file) {
        // Wraps one file in a single-entry map keyed by type (type "avatar" with file f gives
        // {avatar=f}), then nests it under name; a null file stays in the map and is passed on.
        Map<String, File> map2 = new HashMap<>();
        map2.put(type, file);
        return postMultipart(url, headers, params, name, map2);
    }

    /**
     * HTTP POST 单个文件请求
     *
     * @param url        请求地址
     * @param headers    请求头
     * @param params     Post参数
     * @param info       name=后面的内容
     * @param type       发送的文件
     */
    @Override
    public Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> params, String info, Map<String, File> type) {
        // Nests the file map under info, giving {info={key=file}}, the shape the loop in the full
        // variant feeds to addFiles.
        Map<String, Map<String, File>> map = new HashMap<>();
        map.put(info, type);
        return postMultipart(url, headers, params, map);
    }

    /**
     * HTTP POST 多个文件请求
     *
     * @param url        请求地址
     * @param headers    请求头
     * @param params     Post参数
     * @param files       发送的文件内容
     */
    @Override
    public Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> params, Map<String, Map<String, File>> files) {
        // No byte parts are sent: bytes is null, so the byte loop in the full variant is skipped.
        return postMultipart(url, headers, params, files, null);
    }

    /**
     * HTTP POST 多个文件请求
     *
     * @param url        请求地址
     * @param headers    请求头
     * @param params     Post参数
     * @param files       发送的文件内容
     * @param bytes       字节数组内容
     */
    @Override
    public Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> params, Map<String, Map<String, File>> files, Map<String, Map<String, byte[]>> bytes) {
        try {
            // The form media type is set on the builder before any file or byte parts are added.
            PostFormBuilder postFormRequest = HttpClients.postForm().url(url)
                    .headers(headers)
                    .params(params)
                    .mediaType(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"));
            // A null files map is allowed and simply adds no file parts.
            if (files != null) {
                for (Map.Entry<String, Map<String, File>> entry : files.entrySet()) {
                    String info = entry.getKey();
                    Map<String, File> value = entry.getValue();
                    // An entry with a null key or a null inner map is skipped with a debug log
                    // instead of aborting the request; for example, {null={a=f}} sends the rest of
                    // the form without that entry.
                    if (info != null && value != null) {
                        postFormRequest.addFiles(info, value);
                    } else {
                        Logger.debug(TAG, "Post form: files contains null!");
                    }
                }
            }
            // Byte parts follow the same rules as file parts: a null map adds nothing, and a null
            // key or value is skipped.
            if (bytes != null) {
                for (Map.Entry<String, Map<String, byte[]>> entry : bytes.entrySet()) {
                    String info = entry.getKey();
                    Map<String, byte[]> value = entry.getValue();
                    if (info != null && value != null) {
                        postFormRequest.addBytes(info, value);
                    } else {
                        Logger.debug(TAG, "Post form: bytes contains null!");
                    }
                }
            }
            RequestCall request = postFormRequest.build();

            return new HttpResponse(url, request.execute(), null);
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "Content:");
            Logger.json(TAG, mapToJson(params));
            Logger.error(TAG, "ContentType: application/x-www-form-urlencoded; charset=utf-8");
            Logger.error(TAG, "Files:");
            Logger.error(TAG, mapToJson(files));
            Logger.error(TAG, "Error: " + ex.getMessage());
            return new HttpResponse(url, null, ex.getMessage());
        }
    }

    /**
     * HTTP POST 单个多个分文件请求
     *
     * @param url        请求地址
     * @param headers    请求头
     * @param params     Post参数
     * @param name       name=后面的内容
     * @param type       发送的文件
     * @param listener   返回参数
     */
    @Override
    public void postMultipartAsync(String url, Map<String, String> headers, Map<String, String> params, String name, Map<String, File> type, Callback2 listener) {
        // Nests the per-field file map under name, as the synchronous overload does, then
        // continues with no byte parts.
        Map<String, Map<String, File>> map = new HashMap<>();
        map.put(name, type);
        postMultipartAsync(url, headers, params, map, listener);
    }

    /**
     * HTTP POST 单个多个文件请求
     *
     * @param url        请求地址
     * @param headers    请求头
     * @param params     Post参数
     * @param files    发送的文件内容
     * @param listener   返回参数
     */
    @Override
    public void postMultipartAsync(String url, Map<String, String> headers, Map<String, String> params, Map<String, Map<String, File>> files, Callback2 listener) {
        postMultipartAsync(url, headers, params, files, null, listener);
    }

    /**
     * HTTP POST 单个多个文件请求
     *
     * @param url        请求地址
     * @param headers    请求头
     * @param params     Post参数
     * @param files    发送的文件内容
     * @param bytes      字节数组内容
     * @param listener   返回参数
     */
    @Override
    public void postMultipartAsync(String url, Map<String, String> headers, Map<String, String> params, Map<String, Map<String, File>> files, Map<String, Map<String, byte[]>> bytes, Callback2 listener) {
        try {
            // No media type is set here, unlike the synchronous postMultipart; the files and bytes
            // loops that follow match that method's.
            PostFormBuilder postFormRequest = HttpClients.postForm().url(url)
                    .headers(headers)
                    .params(params);
            if (files != null) {
                for (Map.Entry<String, Map<String, File>> entry : files.entrySet()) {
                    String info = entry.getKey();
                    Map<String, File> value = entry.getValue();
                    if (info != null && value != null) {
                        postFormRequest.addFiles(info, value);
                    } else {
                        Logger.debug(TAG, "Post form: files contains null!");
                    }
                }
            }
            if (bytes != null) {
                for (Map.Entry<String, Map<String, byte[]>> entry : bytes.entrySet()) {
                    String info = entry.getKey();
                    Map<String, byte[]> value = entry.getValue();
                    if (info != null && value != null) {
                        postFormRequest.addBytes(info, value);
                    } else {
                        Logger.debug(TAG, "Post form: bytes contains null!");
                    }
                }
            }
            // The request is built and enqueued in one chain, so a failure in either step lands in
            // the catch and reaches the listener as an error.
            postFormRequest.build()
                    .enqueue(new ResponseCallback() {
                        @Override
                        public void onResponse(Object o, int id) {
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            return handleResponse(response, id);
                        }

                        public Object handleResponse(Response response, int id) throws Exception {
                            listener.onResponse(new HttpResponse(url, response, null));
                            return null;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            listener.onResponse(new HttpResponse(url, null, e.getMessage()));
                        }
                    });
        } catch (Exception ex) {
            Logger.error(TAG, "Url = " + url);
            Logger.error(TAG, "Headers:");
            Logger.json(TAG, mapToJson(headers));
            Logger.error(TAG, "Content:");
            Logger.json(TAG, mapToJson(params));
            Logger.error(TAG, "ContentType: application/x-www-form-urlencoded; charset=utf-8");
            Logger.error(TAG, "Files:");
            Logger.error(TAG, mapToJson(files));
            Logger.error(TAG, "Error: " + ex.getMessage());
            listener.onResponse(new HttpResponse(url, null, ex.getMessage()));
        }
    }

    @Override
    public Response2 get(String url, RequestCall request) {
        try {
            // Runs a request the caller prepared; failures are wrapped, but unlike the other
            // methods they are not logged.
            return new HttpResponse(url, request.execute(), null);
        } catch (Exception ex) {
            return new HttpResponse(url, null, ex.getMessage());
        }
    }
}
