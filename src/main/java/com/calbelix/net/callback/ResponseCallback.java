package com.calbelix.net.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of an enqueued RequestCall: the response is parsed first, then handed to onResponse.
 */
public abstract class ResponseCallback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
