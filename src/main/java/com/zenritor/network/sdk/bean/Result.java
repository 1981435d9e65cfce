package com.zenritor.network.sdk.bean;

import com.google.gson.JsonElement;

/**
 * The server's reply envelope: recode 200 means success, msg explains a failure, data holds the payload.
 */
public class Result {
    private int recode;
    private String msg;
    private JsonElement data;

    public int getRecode() {
        return recode;
    }

    public String getMsg() {
        return msg;
    }

    public JsonElement getData() {
        return data;
    }
}
