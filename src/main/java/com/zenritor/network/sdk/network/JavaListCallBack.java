/*
 * Works like the single-object callback, but the Result envelope's data is converted with Gson to
 * the list Type given at construction and passed to onListResult. A 200 recode with absent data
 * yields onListResult(null) rather than a failure, so receivers must accept null; other recodes
 * pass the envelope's msg to onJavaFailure.
 */
package com.zenritor.network.sdk.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.zenritor.network.sdk.bean.Result;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * @desc: JavaListCallBack
 */
public abstract class JavaListCallBack<T> implements Callback{
    private final Type listType;

    public abstract void onListResult(List<T> mList);

    protected void onJavaFailure(String errMsg) {
    }

    /**
     * Gson builds the list from this Type, so it must describe List<T>, such as the type taken
     * from a TypeToken for that list.
     */
    public JavaListCallBack(Type listType) {
        this.listType = listType;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String bodyStr=response.body().string();
        if(response.code()==200&& !TextUtils.isEmpty(bodyStr)){
            Gson gson = new Gson();
            Result result = gson.fromJson(bodyStr, Result.class);
            if (result.getRecode() == 200) {
                // Data that is missing or serialized as the JSON literal null both count as an
                // empty result.
                if(result.getData()==null||result.getData().toString().equals("null")){
                    onListResult(null);
                    return;
                }
                JsonArray jsonArray = (JsonArray) result.getData();
                if (jsonArray != null) {
                    onListResult(gson.fromJson(jsonArray,listType));
                } else {
                    onListResult(null);
                }
            } else {
                onJavaFailure(result.getMsg());
            }
        }else{
            onJavaFailure("请求失败，请重试");
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onJavaFailure(e.toString());
    }
}
