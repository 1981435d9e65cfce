/*
 * Static helpers for HTTP traffic: the onStartOkHttp overloads build clients with 10-second
 * connect and read timeouts, and the post methods send a JSON body asynchronously, delivering the
 * outcome to the caller's Callback. Every post builds a fresh client. The session-aware post adds
 * a Cookie and Referer when UrlInfo.sessionId is set, and onFile uploads a file as a multipart
 * form with its own longer timeouts.
 */
package com.zenritor.network.sdk.network;

import android.content.Context;

import com.zenritor.network.sdk.util.EmptyUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpUtil {

    /**
     * Logs full request and response bodies through the logging interceptor.
     */
    public static OkHttpClient onStartOkHttp() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        //获取OkHttpClient的实例
        OkHttpClient okHttpClient = new OkHttpClient();
        return okHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    /**
     * The client comes from OkHttpManager.getTrustSpecifiedCertClient, given the context,
     * certificate path, a fixed certificate name and the logging interceptor; newBuilder then adds
     * the same 10-second timeouts on top of what that client already carries.
     */
    public static OkHttpClient onStartOkHttp(Context context,String cerPath){
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpManager httpManager=new OkHttpManager();
        OkHttpClient okHttpClient = httpManager.getTrustSpecifiedCertClient(context, cerPath,"ihnm.cer",loggingInterceptor);
        return okHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static void post(String url, String json, boolean isLogin, Callback callback) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        // The request is built and reopened with newBuilder so headers can still be added before
        // the final build.
        Request.Builder request = new Request.Builder().url(url).post(body).build().newBuilder();
        if(!EmptyUtils.isEmpty(UrlInfo.sessionId)){
            // The session value is quoted, so a sessionId of abc becomes the header value
            // sessionId="abc".
            request.addHeader("Cookie", "sessionId=\"" + UrlInfo.sessionId + "\"");
            request.addHeader("Referer","http://localhost");
        }
        OkHttpClient okHttpClient = onStartOkHttp();
        Call call = okHttpClient.newCall(request.build());
        //异步POST请求
        call.enqueue(callback);
    }

    /**
     * Sends no session headers, whatever UrlInfo.sessionId holds.
     */
    public static void post(String url, String json, Callback callback) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        Request request = new Request.Builder().url(url).post(body).build();
        OkHttpClient okHttpClient = onStartOkHttp();
        Call call = okHttpClient.newCall(request);
        //异步POST请求
        call.enqueue(callback);
    }

    //okhttp 上传文件
    public static void onFile(File file) {

        //MediaType.parse() 里面是上传的文件类型。
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        // The part is named "file" and carries the file's own name as its filename.
        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), body).build();
        String url = "http://files.example:8080/api/front/upload";

        //创建request对象。
        Request request = new Request.Builder().url(url).post(multipartBody).build();


        //创建OKHttpClient对象。
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder().connectTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(150, TimeUnit.SECONDS);
        // This client has a 100-second connect and a 150-second write timeout, and no logging
        // interceptor.
        OkHttpClient client = okHttpClient.build();
        Call call = client.newCall(request);
        //enqueue() 执行异步请求。
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The outcome reaches no caller; failures and response text are only printed to
                // standard output.
                System.out.println(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println("请求结果:" + response.body().string());
            }
        });

    }

}
