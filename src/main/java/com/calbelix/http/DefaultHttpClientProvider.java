/*
 * Builds OkHttpClient instances that differ only in their SSL setup. Each public method asks
 * SslUtils for an SslConfig from optional certificate streams, a key store and its password, then
 * hands it to buildClient. Every client built here gets 30-second connect, read and write
 * timeouts. Each also gets a new PersistentCookieJar backed by a fresh MemoryCookieStore instance.
 */
package com.calbelix.http;

import com.calbelix.net.cookie.PersistentCookieJar;
import com.calbelix.net.cookie.store.MemoryCookieStore;
import com.calbelix.net.https.SslUtils;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

class DefaultHttpClientProvider implements HttpClientProvider {

    private final static long CONNECT_TIMEOUT = 30;
    private static final long READ_TIMEOUT = 30;
    private static final long WRITE_TIMEOUT = 30;

    private static final TimeUnit CONNECT_TIME_UNIT = TimeUnit.SECONDS;
    private static final TimeUnit READ_TIME_UNIT = TimeUnit.SECONDS;
    private static final TimeUnit WRITE_TIME_UNIT = TimeUnit.SECONDS;

    @Override
    public OkHttpClient createClient() {
        // Passing null for all three inputs leaves the choice of trust material entirely to
        // SslUtils.getSslConfig.
        SslUtils.SslConfig sslConfig = SslUtils.getSslConfig(null, null, null);
        return buildClient(sslConfig);
    }

    @Override
    public OkHttpClient createClientWithCertificates(InputStream... certificates) {
        SslUtils.SslConfig sslConfig = SslUtils.getSslConfig(certificates, null, null);
        return buildClient(sslConfig);
    }

    @Override
    public OkHttpClient createClientWithKeystore(InputStream[] certificates, InputStream keyStore, String storePass) {
        SslUtils.SslConfig sslConfig = SslUtils.getSslConfig(certificates, keyStore, storePass);
        return buildClient(sslConfig);
    }

    private OkHttpClient buildClient(SslUtils.SslConfig sslConfig) {
        // The socket factory and trust manager come from the same SslConfig, so OkHttp checks
        // certificates with the trust manager that built the factory.
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslConfig.sslSocketFactory, sslConfig.trustManager)
                .connectTimeout(CONNECT_TIMEOUT, CONNECT_TIME_UNIT)
                .readTimeout(READ_TIMEOUT, READ_TIME_UNIT)
                .writeTimeout(WRITE_TIMEOUT, WRITE_TIME_UNIT)
                .cookieJar(new PersistentCookieJar(new MemoryCookieStore()))
                .build();
    }
}
