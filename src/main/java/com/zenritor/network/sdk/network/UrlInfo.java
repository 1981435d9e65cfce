package com.zenritor.network.sdk.network;

/**
 * Addresses of the network-design server.
 */
public class UrlInfo {
    /** Session of the logged-in user; OkHttpUtil.post sends it as a cookie when set. */
    public static String sessionId;

    /**
     * The upload-speed URL from the setting "zenritor.upload.url"; when empty UploadDetector uses its fixed
     * URL. Runs and tests here point it at this machine (see pom.xml).
     */
    public String getUploadUrl() {
        return System.getProperty("zenritor.upload.url");
    }
}
