/*
 * Turns an OkHttp response into a typed object: the body is parsed with Gson as a Result envelope
 * and, when its recode is 200, the envelope's data is converted to the class given at construction
 * and handed to onJavaBeanResult. Transport errors, non-200 HTTP codes, empty bodies, other
 * recodes and null data all go to onJavaFailure, which does nothing unless a subclass overrides
 * it.
 */
package com.zenritor.network.sdk.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenritor.network.sdk.bean.Result;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * @desc: JavaBeanCallBack
 */
public abstract class JavaBeanCallBack<T> implements Callback {
    private final Class<T> cls;
    protected abstract void onJavaBeanResult(T t);
    protected void onJavaFailure(String errMsg) {
    }
    public JavaBeanCallBack(Class<T> cls) {
        this.cls = cls;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onJavaFailure(e.toString());

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once, so its text is kept in bodyStr for both the emptiness
        // check and the parsing.
        String bodyStr=response.body().string();
        if(response.code()==200&& !TextUtils.isEmpty(bodyStr)) {
            Gson gson = new Gson();
            Result result = gson.fromJson(bodyStr, Result.class);
            if (result.getRecode() == 200) {
                T t = gson.fromJson(result.getData(), cls);
                if (t != null) {
                    onJavaBeanResult(t);
                } else {
                    onJavaFailure("数据为空");
                }
            } else {
                onJavaFailure(result.getMsg());
            }
        }else{
            onJavaFailure("请求失败，请重试");
        }
    }
}
