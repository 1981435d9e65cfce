package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

/** Stand-in for React Native's OkHttpClientFactory: makes the client of RN's networking module. */
public interface OkHttpClientFactory {
    OkHttpClient createNewNetworkModuleClient();
}
