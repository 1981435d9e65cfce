package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

/** Stand-in for React Native's OkHttpClientProvider: RN's networking module takes its client from here. */
public class OkHttpClientProvider {
    private static OkHttpClientFactory sFactory;

    public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
        sFactory = factory;
    }

    public static OkHttpClient createClient() {
        return sFactory != null ? sFactory.createNewNetworkModuleClient() : new OkHttpClient();
    }
}
