package com.calbelix.net.request;

import com.calbelix.net.HttpClients;
import com.calbelix.net.callback.ResponseCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One built request, run on the client set by HttpClients.init.
 */
public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public Response execute() throws IOException {
        return HttpClients.getClient().newCall(request).execute();
    }

    /**
     * Runs the request as built (a raw body); same as execute().
     */
    public Response executeRaw() throws IOException {
        return execute();
    }

    /**
     * Runs the request as built (form parameters); same as execute().
     */
    public Response executeForm() throws IOException {
        return execute();
    }

    /**
     * Runs the request on OkHttp's dispatcher; the callback is called on that thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void enqueue(final ResponseCallback callback) {
        final int id = 0;
        HttpClients.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(call, e, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    callback.onResponse(callback.parseNetworkResponse(response, id), id);
                } catch (Exception e) {
                    response.close();
                    callback.onError(call, e, id);
                }
            }
        });
    }
}
