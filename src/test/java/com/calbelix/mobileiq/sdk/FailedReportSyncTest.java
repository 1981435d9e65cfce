package com.calbelix.mobileiq.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.calbelix.mobileiq.room.dao.FailedReportDao;
import com.calbelix.mobileiq.room.entity.FailedReport;
import com.calbelix.util.EncryptUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FailedReportSyncTest {

    private ServerSocket server;
    private final AtomicReference<String> request = new AtomicReference<>();
    private Thread responder;
    private IManager manager;

    /** A report server that answers one upload, and the manager pointed at it. */
    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        responder = new Thread(() -> respondOnce(server, request));
        responder.start();
        manager = SdkTestSupport.startManager();
        manager.setDefaultServer("http://127.0.0.1:" + server.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopManager();
        server.close();
    }

    @Test
    public void storedReportsAreUploadedTogetherAndClearedOnSuccess() throws Exception {
        FailedReportDao dao = manager.getFailedReportDao();
        dao.insert(report("[{\"testType\":1,\"result\":{\"speed\":10}}]", System.currentTimeMillis()));
        dao.insert(report("[{\"testType\":2,\"result\":{\"speed\":20}}]", System.currentTimeMillis()));
        // Older than the thirty-day lifetime: dropped, not sent.
        dao.insert(report("[{\"testType\":3}]", System.currentTimeMillis() - 31L * 24 * 3600 * 1000));

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Bundle> result = new AtomicReference<>();
        manager.syncFailedReports((task, bundle) -> {
            result.set(bundle);
            done.countDown();
        });

        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(result.get().getBoolean("result_success"));
        assertEquals(2, result.get().getInt("sync_size"));
        assertTrue(request.get().startsWith("POST /reportWebTestResult?"));
        assertTrue(request.get().contains("\"testType\":2") && !request.get().contains("\"testType\":3"));
        assertEquals(0, dao.allRecords().size());
    }

    @Test
    public void theSyncScheduledAtTheStartUploadsThem() throws Exception {
        manager.getFailedReportDao().insert(report("[{\"testType\":1}]", System.currentTimeMillis()));

        // the manager scheduled the sync as it started (app_config enables it); it runs on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        responder.join(20_000);
        assertTrue(request.get().startsWith("POST /reportWebTestResult?"));
    }

    private static FailedReport report(String results, long time) {
        FailedReport report = new FailedReport();
        report.setTestResult(EncryptUtils.encrypt(results));
        report.setReportTime(time);
        return report;
    }

    /** Answers one HTTP request with 200 and keeps its request line and body. */
    private static void respondOnce(ServerSocket server, AtomicReference<String> request) {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("UTF-8").endsWith("\r\n\r\n")) head.write(in.read());
            String headers = head.toString("UTF-8");
            int length = 0;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) read += in.read(body, read, length - read);
            request.set(headers.split("\r\n")[0] + "\n" + new String(body, StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignored) {
        }
    }
}
