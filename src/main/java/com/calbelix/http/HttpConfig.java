package com.calbelix.http;

import okhttp3.OkHttpClient;

/**
 * The client configuration that HttpClients runs every request with.
 */
public class HttpConfig {

    private final OkHttpClient client;

    public HttpConfig(OkHttpClient client) {
        this.client = client;
    }

    /**
     * The default provider's client: 30 s timeouts, an in-memory cookie jar, trust-all SSL.
     */
    public static HttpConfig getDefault() {
        return new HttpConfig(HttpClientProvider.DEFAULT.createClient());
    }

    public OkHttpClient getClient() {
        return client;
    }
}
