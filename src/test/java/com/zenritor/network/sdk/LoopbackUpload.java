package com.zenritor.network.sdk;

import android.net.TrafficStats;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/**
 * Upload target on 127.0.0.1 that takes the body at 16 MB/s; the bytes it has received stand in for
 * the device's sent-bytes counters, which Robolectric does not keep (use with {@link SentBytes} as shadow).
 */
public class LoopbackUpload {
    // UploadDetector logs the whole body at BODY level
    private static final Logger OKHTTP_LOG = Logger.getLogger(OkHttpClient.class.getName());
    static final AtomicLong sent = new AtomicLong();
    private final HttpServer server;

    public LoopbackUpload() throws IOException {
        OKHTTP_LOG.setLevel(Level.WARNING);
        sent.set(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            byte[] buf = new byte[128 * 1024];
            long start = System.currentTimeMillis();
            try (InputStream in = exchange.getRequestBody()) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    // paced at 16 000 bytes per ms
                    Thread.sleep(Math.max(0, sent.addAndGet(n) / 16000 - (System.currentTimeMillis() - start)));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }

    @Implements(TrafficStats.class)
    public static class SentBytes extends ShadowTrafficStats {
        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent.get();
        }

        @Implementation
        protected static long getTotalTxBytes() {
            return sent.get();
        }
    }
}
