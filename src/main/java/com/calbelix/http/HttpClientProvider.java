/*
 * Declares three ways to get an OkHttpClient: default, with extra certificate streams, or with
 * certificates plus a key store and password. DEFAULT holds one shared DefaultHttpClientProvider.
 */
package com.calbelix.http;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {

    HttpClientProvider DEFAULT = new DefaultHttpClientProvider();

    /**
     * 创建默认的OkHttpClient
     */
    OkHttpClient createClient();

    /**
     * 创建带证书的OkHttpClient
     */
    OkHttpClient createClientWithCertificates(InputStream... certificates);

    /**
     * 创建带指定SSL配置（证书、密钥库等）的 OkHttpClient
     */
    OkHttpClient createClientWithKeystore(InputStream[] certificates, InputStream keyStore, String storePass);

}
