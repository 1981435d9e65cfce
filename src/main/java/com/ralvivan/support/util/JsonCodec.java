package com.ralvivan.support.util;

import com.google.gson.Gson;

public final class JsonCodec {
    public static String encode(Object value) {
        return new Gson().toJson(value);
    }
}
