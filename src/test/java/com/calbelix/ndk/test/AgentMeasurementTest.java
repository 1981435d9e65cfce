package com.calbelix.ndk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.platformserver.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each test builder, started as the app starts it, runs through the agent against the platform server stand-in
 * on 127.0.0.1 and reaches its observer with the measured result.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentMeasurementTest {

    private static PlatformServer server;
    private JSONObject mobileIq;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.start(0, new File("stubs/platform-server"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** What ManagerImpl does once the server's hello is loaded: the agent gets it with its reference agents. */
    @Before
    public void setUp() throws Exception {
        TestAgent agent = TestAgent.Stub.asInterface(RuntimeEnvironment.getApplication());
        JSONObject hello = new JSONObject(new String(post(server.url() + "/hello",
                "{\"needMobileIq\":true,\"needReference\":true}"), StandardCharsets.UTF_8));
        agent.setAgentConfig(hello.toString());
        mobileIq = hello.getJSONObject("mobileIq");
    }

    /** The SDK connects to the server, which hands the agent its reference agents; then as SpeedTestController. */
    @Test
    public void downloadMovesTheReferenceBytes() throws Exception {
        IManager manager = PlatformServerSupport.connect(server);
        try {
            JSONObject serverConfig = manager.getServerSession().getServerHello("mobileIq");
            boolean high = manager.checkSession();
            DownloadTest test = new DownloadTest.Builder().setServerConfig(serverConfig).setHighBandwidth(high).build();
            JSONObject done = run(test);
            assertEquals(0, done.getInt("errorCode"));
            JSONObject result = done.getJSONObject("result");
            JSONObject speedtest = serverConfig.getJSONObject("speedtest");
            long size = speedtest.getInt(high ? "threadCountHigh" : "threadCountLow")
                    * speedtest.getLong(high ? "downloadSizeHigh" : "downloadSizeLow") * 1024;
            assertEquals(size, result.getLong("size"));
            assertEquals(size * 1e6 / result.getLong("timeUsed"), result.getDouble("speed"), 1);
        } finally {
            manager.close();
        }
    }

    @Test
    public void uploadSendsPayloadToTheReference() throws Exception {
        long before = server.uploadedBytes();
        UploadTest test = new UploadTest.Builder().setServerConfig(mobileIq).setHighBandwidth(false).build();
        JSONObject done = run(test);
        assertEquals(0, done.getInt("errorCode"));
        long sent = done.getJSONObject("result").getLong("size");
        JSONObject speedtest = mobileIq.getJSONObject("speedtest");
        assertEquals(speedtest.getInt("threadCountLow") * speedtest.getLong("uploadSizeLow") * 1024, sent);
        assertEquals(sent, server.uploadedBytes() - before);
    }

    @Test
    public void downloadFromDeadReferenceGivesError() throws Exception {
        JSONArray dead = new JSONArray().put(new JSONObject().put("hostIp", "127.0.0.1:" + closedPort())
                .put("attributes", new JSONObject().put("extra", "127.0.0.1:" + closedPort()).toString()));
        DownloadTest test = new DownloadTest.Builder().setServerConfig(mobileIq).setReferencePoint(dead).build();
        JSONObject done = run(test);
        assertTrue(done.getInt("errorCode") != 0);
        assertEquals(0, done.getJSONObject("result").getLong("size"));
    }

    @Test
    public void pingSpeedTimesTheReferenceAgent() throws Exception {
        PingSpeedTest test = new PingSpeedTest.Builder().setServerConfig(mobileIq).build();
        assertEquals("127.0.0.1:" + server.port(), test.getHostAddress());
        JSONObject result = run(test).getJSONObject("result");
        assertEquals(0, result.getInt("lossPercent"));
        assertTrue(result.getLong("avgDelay") > 0);
    }

    @Test
    public void httpErrorStatusGivesTaskError() throws Exception {
        JSONObject done = run(new HttpTest.Builder().setDestNodeIp(server.url() + "/media/none.mp4").build());
        assertTrue(done.getInt("taskErrorCode") != 0);
        assertEquals(404, done.getJSONObject("resultParameter").getInt("responseCode"));
    }

    @Test
    public void hlsFollowsThePlaylist() throws Exception {
        HlsTest test = new HlsTest.Builder().setDestNodeIp(server.url() + "/media/fullscreen-video.m3u8").build();
        JSONObject done = run(test);
        assertEquals(0, done.getInt("taskErrorCode"));
        JSONObject values = done.getJSONObject("resultParameter");
        assertEquals(1, values.getInt("segmentCount"));
        assertEquals(new File("stubs/platform-server/media/fullscreen-video.m3u8").length()
                + new File("stubs/platform-server/media/fullscreen-video.mp4").length(), values.getLong("downloadLength"));
    }

    /** Registered again under its own key, the test stays live and still measures. */
    @Test
    public void registeringATestAgainKeepsItLive() throws Exception {
        PingSpeedTest test = new PingSpeedTest.Builder().setServerConfig(mobileIq).build();
        assertTrue(TestManager.get().invokeManage(test));
        assertEquals(0, run(test).getJSONObject("result").getInt("lossPercent"));
    }

    /** Stopped during the transfer, the test reports nothing more and leaves the agent's running tasks. */
    @Test
    public void stopCancelsTheTransfer() throws Exception {
        JSONObject big = new JSONObject(mobileIq.toString());
        big.getJSONObject("speedtest").put("downloadSizeLow", 8 * 1024 * 1024).put("continueTimes", 0);
        DownloadTest test = new DownloadTest.Builder().setServerConfig(big).build();
        List<JSONObject> messages = new CopyOnWriteArrayList<>();
        test.registerObserver((t, json) -> messages.add(json));
        test.start();
        long end = System.currentTimeMillis() + 10000;
        while (messages.isEmpty() && System.currentTimeMillis() < end) idle();
        assertFalse("no step data", messages.isEmpty());
        test.stop();
        List<String> status = new CopyOnWriteArrayList<>();
        TestAgent agent = TestAgent.Stub.getTestAgent();
        agent.setAgentStatusInterval(100);
        long id = agent.addAgentStatusNotify(status::add);
        end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end
                && (status.isEmpty() || new JSONObject(status.get(status.size() - 1)).getJSONArray("tasks").getJSONArray(0).length() > 0)) {
            idle();
        }
        agent.removeAgentStatusNotify(id);
        assertEquals(0, new JSONObject(status.get(status.size() - 1)).getJSONArray("tasks").getJSONArray(0).length());
        for (JSONObject m : messages) assertFalse(m.optBoolean("complete"));
    }

    /** Starts the test, registering the observer as the app does, and waits for its final message. */
    static JSONObject run(com.calbelix.ndk.test.Test test) throws Exception {
        List<JSONObject> messages = new CopyOnWriteArrayList<>();
        test.registerObserver((t, json) -> messages.add(json));
        test.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (JSONObject m : messages) {
                if (m.optBoolean("complete") || m.optBoolean("taskCompleted")) return m;
            }
        }
        fail("no result from " + test.getTestType());
        return null;
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    static byte[] post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            return all.toByteArray();
        }
    }
}
