package com.calbelix.http;

import com.calbelix.net.request.RequestCall;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP 服务接口简化封装，支持同步和异步调用。
 */
public interface HttpService {

    /**
     * Values for the contentType parameters below; each declares UTF-8.
     */
    String CONTENT_TYPE_TEXT = "text/plain; charset=utf-8";
    String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=utf-8";

    /**
     * HTTP 响应回调接口
     */
    interface Callback2 {
        /**
         * Receives the result of an asynchronous request; the async methods return nothing, so
         * results arrive only here.
         */
        void onResponse(Response2 response);
    }

    /**
     * HTTP 响应数据接口
     */
    interface Response2 {
        int getCode();
        String getMessage();
        String getBody();
        Charset getCharset();
        String getContentType();
        long getContentLength();
        long getElapsedTime();
        long getTimestamp();
        Map<String, List<String>> getHeaders();
        byte[] getBytes();
        String getBodyString();
        Reader getBodyReader();
        InputStream getBodyStream();
        boolean isSuccessful();
        String getUrl();
    }

    // HTTP Method==============================================
    /**
     * GET 请求，同步调用。
     */
    Response2 get(String url);

    /**
     * Synchronous GET that takes a RequestCall alongside the URL.
     */
    Response2 get(String url, RequestCall requestCall);

    /**
     * Synchronous GET with extra request headers.
     */
    Response2 get(String url, Map<String, String> headers);

    /**
     * POST 文本数据，同步调用，文本格式的内容类型：
     * <p>
     * @see #CONTENT_TYPE_TEXT
     */
    Response2 postText(String url, Map<String, String> headers, String text);

    /**
     * POST 文本数据，同步调用。
     *
     * @param url         HTTP 路径
     * @param headers     请求头
     * @param text     请求数据
     * @param contentType 文本格式的内容类型：
     *                    <p>
     *                    @see #CONTENT_TYPE_TEXT
     *                    @see #CONTENT_TYPE_JSON
     * @return HTTP 响应数据
     */
    Response2 postText(String url, Map<String, String> headers, String text, String contentType);

    /**
     * POST HTML 表单，同步调用。
     *
     * @param url     HTTP 路径
     * @param headers 请求头
     * @param form    HTML 表单
     * @return HTTP 响应数据
     */
    Response2 postForm(String url, Map<String, String> headers, Map<String, String> form);

    /**
     * POST Multipart Form Data，附带一个文件。
     *
     * @param url       HTTP 路径
     * @param headers   请求头
     * @param texts     文本参数
     * @param fileField 文件域
     * @param fileName  文件名字
     * @param file      待上传的文件
     * @return HTTP 响应数据
     */
    Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> texts,
                                   String fileField, String fileName, File file);

    /**
     * POST Multipart Form Data。
     *
     * @param url         HTTP 请求路径
     * @param headers     请求头
     * @param form        HTML 表单
     * @param file_fields 多个文件的文件名字段: { file1--aaa.jpg, file2--bbb.jpg, ...}
     * @param files       待上传的文件: { file1--aaa.jpg, file2--bbb.jpg, ...}
     * @return HTTP 响应数据
     */
    Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> form,
                                   String file_fields, Map<String, File> files);

    /**
     * POST 一到多个文件和任意多个表单域。
     *
     * @param url         HTTP 请求路径
     * @param headers     请求头
     * @param texts       表单域的数据
     * @param file_datas  多个文件及其对应的字段：
     *                    { fields1: { filename1--aaa.jpg }, fields2: { filename2--bbb.jpg }, ...}
     * @return HTTP 响应数据
     */
    Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> texts,
                                   Map<String, Map<String, File>> file_datas);

    /**
     * POST 混合了文件和字节数组的任意表单
     *
     * @param url         HTTP 请求路径
     * @param headers     请求头
     * @param texts       表单域的数据
     * @param file_datas  多个文件及其对应的字段：
     *                    { fields1: { filename1--aaa.jpg }, fields2: { filename2--bbb.jpg }, ...}
     * @param byte_datas  多个文件及其对应的字节数组字段：
     *                    { fields1: { filename1--aaa.jpg }, fields2: { filename2--bbb.jpg }, ...}
     * @return HTTP 响应数据
     */
    Response2 postMultipart(String url, Map<String, String> headers, Map<String, String> texts,
                                   Map<String, Map<String, File>> file_datas,
                                   Map<String, Map<String, byte[]>> byte_datas);

    /**
     * POST JSON 数据
     *
     * @param url     HTTP 请求路径
     * @param headers 请求头
     * @param json    JSON 对象
     * @return HTTP 响应数据
     */
    Response2 postJson(String url, Map<String, String> headers, JSONObject json);

    /**
     * POST 字节数组
     *
     * @param url         HTTP 请求路径
     * @param headers     请求头
     * @param bytes       字节数组
     * @param contentType 内容类型
     * @return HTTP 响应数据
     */
    Response2 postBytes(String url, Map<String, String> headers, byte[] bytes, String contentType);
    // ========================================================

    /**
     * 异步 HTTP-GET 请求。
     */
    void getAsync(String url, Map<String, String> headers, String method, Callback2 callback);

    /**
     * 异步 HTTP-POST 请求，传递文本数据。
     *
     * @param url         HTTP 请求路径
     * @param headers     请求头
     * @param text        请求数据
     * @param contentType 请求内容类型
     * @param callback    异步回调接口
     */
    void postTextAsync(String url, Map<String, String> headers, String text, String contentType, Callback2 callback);

    /**
     * 异步 HTTP-POST 请求，传递表单数据。
     *
     * @param url      HTTP 请求路径
     * @param headers  请求头
     * @param form     请求表单
     * @param callback 异步回调接口
     */
    void postFormAsync(String url, Map<String, String> headers, Map<String, String> form, Callback2 callback);

    /**
     * POST Multipart Form Data，附带多个文件。
     *
     * @param url          HTTP 请求路径
     * @param headers      请求头
     * @param texts        表单域
     * @param file_fields  字段
     * @param files        文件
     * @param callback     异步回调接口
     */
    void postMultipartAsync(String url, Map<String, String> headers, Map<String, String> texts,
                                   String file_fields, Map<String, File> files, Callback2 callback);

    /**
     * 异步 HTTP-POST 请求，传递 Multipart 媒体数据。
     *
     * @param url        HTTP 请求路径
     * @param headers    请求头
     * @param texts      表单域的数据
     * @param file_datas 多个文件及其对应的字段：
     *                   { fields1: { filename1--aaa.jpg }, fields2: { filename2--bbb.jpg }, ...}
     * @param callback   异步回调接口
     */
    void postMultipartAsync(String url, Map<String, String> headers, Map<String, String> texts,
                                   Map<String, Map<String, File>> file_datas, Callback2 callback);

    /**
     * POST 混合了文件和字节数组的任意表单
     *
     * @param url         HTTP 请求路径
     * @param headers     请求头
     * @param texts       表单域的数据
     * @param file_datas  多个文件及其对应的字段：
     *                    { fields1: { filename1--aaa.jpg }, fields2: { filename2--bbb.jpg }, ...}
     * @param byte_datas  多个文件及其对应的字节数组字段：
     *                    { fields1: { filename1--aaa.jpg }, fields2: { filename2--bbb.jpg }, ...}
     * @param callback     异步回调接口
     */
    void postMultipartAsync(String url, Map<String, String> headers, Map<String, String> texts,
                                   Map<String, Map<String, File>> file_datas, Map<String, Map<String, byte[]>> byte_datas,
                                   Callback2 callback);

    /**
     * 异步 HTTP-POST 请求，传递二进制数据。
     *
     * @param url         HTTP 请求路径
     * @param headers     请求头
     * @param bytes       二进制数据
     * @param contentType 请求内容类型
     * @param callback    异步回调接口
     */
    void postBytesAsync(String url, Map<String, String> headers, byte[] bytes, String contentType, Callback2 callback);

    // ============================================
    /**
     * DELETE 请求，同步调用。
     *
     * @param url HTTP 请求路径
     * @return HTTP 响应数据
     */
    Response2 delete(String url);

    /**
     * DELETE 请求，同步调用。
     *
     * @param url     HTTP 请求路径
     * @param headers 请求头
     * @return HTTP 响应数据
     */
    Response2 delete(String url, Map<String, String> headers);

    /**
     * PUT 请求，上传文本数据，同步调用。
     *
     * @param url     HTTP 请求路径
     * @param headers 请求头
     * @param text    请求数据
     * @return HTTP 响应数据
     */
    Response2 put(String url, Map<String, String> headers, String text);

    /**
     * Like put(url, headers, text) but with an explicit content type, for example
     * CONTENT_TYPE_JSON.
     */
    Response2 put(String url, Map<String, String> headers, String text, String contentType);

    /**
     * PUT 请求，上传表单数据，同步调用。
     *
     * @param url     HTTP 请求路径
     * @param headers 请求头
     * @param form    请求表单
     * @return HTTP 响应数据
     */
    Response2 put(String url, Map<String, String> headers, Map<String, String> form);

    /**
     * PATCH 请求，更新文本数据，同步调用。
     *
     * @param url     HTTP 请求路径
     * @param headers 请求头
     * @param text    请求数据
     * @return HTTP 响应数据
     */
    Response2 patch(String url, Map<String, String> headers, String text, String contentType);

    /**
     * PATCH 请求，更新表单数据，同步调用。
     *
     * @param url     HTTP 请求路径
     * @param headers 请求头
     * @param form    请求表单
     * @return HTTP 响应数据
     */
    Response2 patch(String url, Map<String, String> headers, Map<String, String> form);

    /**
     * HTTP Service-接口实现类的内部辅助类，单例模式实现。
     */
    class Holder {
        /**
         * Holder only carries the static instance and is never instantiated.
         */
        private Holder(){}

        /**
         * Every call returns the same object created when Holder was initialized.
         */
        public static synchronized HttpService getInstance() {
            return instance;
        }

        /**
         * Built during Holder's class initialization, which the JVM runs once per class loader, so
         * every caller of getInstance sees this single HttpInterfaceImpl.
         */
        private static HttpService instance = new HttpInterfaceImpl();
    }
}
