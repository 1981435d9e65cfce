package com.calbelix.mobileiq.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.platformserver.PlatformServer;
import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's server calls, each from its own entry point, against the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerChainTest {

    private PlatformServer server;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServerSupport.start();
        IntentFilter filter = new IntentFilter(IManager.ACTION_SERVER_CONNECT_CHANGED);
        filter.addAction("com.calbelix.update.ACTION_INTERNAL_CHECK_LATEST_VERSION_TASK");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        PlatformServerSupport.close(server);
    }

    private String connectStatuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (IManager.ACTION_SERVER_CONNECT_CHANGED.equals(i.getAction())) {
                statuses.add(i.getStringExtra("status"));
            }
        }
        return statuses.toString();
    }

    @Test
    public void switchServerLoadsTheConfigAndBroadcastsSuccess() throws Exception {
        IManager manager = PlatformServerSupport.connect(server);

        assertTrue(manager.isConnected());
        assertEquals(server.url(), manager.getForeignServerUrl());
        assertEquals("1", manager.getReferenceState());
        assertEquals("127.0.0.1", manager.getServerSession().getServerHello("client").optString("hostIp"));
        assertEquals("[success]", connectStatuses());
        // the customize properties load alongside; the Android rows are kept by name
        assertTrue(PlatformServerSupport.idleUntil(() -> manager.getServerSession()
                .getConfig("server_customize_properties", (JSONObject) null) != null));
        JSONObject unit = manager.getServerSession().getConfig("server_customize_properties", (JSONObject) null)
                .optJSONObject("speedTestUnit");
        assertEquals("Mbps", unit.optString("propertyValue"));
    }

    @Test
    public void aHelloWithoutTheClientsLocationAndOperatorEndsTheLoad() throws Exception {
        // A copy of the server's data whose hello names no location and no operator.
        Path data = PlatformServerSupport.copyData();
        Path config = data.resolve("config.json");
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
                .replaceAll("\"(location|operator)\": \\{[^}]*\\},", "").getBytes("UTF-8"));
        server.stop();
        server = PlatformServer.start(0, data.toFile());

        IManager manager = PlatformServerSupport.connect(server);

        // the load has ended: a later one runs instead of being queued
        assertTrue(PlatformServerSupport.await(manager::loadServerConfig).getBoolean("result_success"));
        assertEquals("[success, success]", connectStatuses());
    }

    @Test
    public void anUnreachableServerFailsFast() throws Exception {
        IManager manager = PlatformServerSupport.connect(server);
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        long start = System.currentTimeMillis();

        Bundle result = PlatformServerSupport.await(cb -> manager.switchServer("http://127.0.0.1:" + closedPort, cb));

        assertFalse(result.getBoolean("result_success"));
        assertFalse(manager.isConnected());
        assertTrue(System.currentTimeMillis() - start < 10_000);
        assertEquals("[success, failed]", connectStatuses());
    }

    @Test
    public void loginWithTheVerifyCodeOfTheSession() {
        IManager manager = PlatformServerSupport.connect(server);
        ServerSessionService session = manager.getServerSession();
        assertTrue(PlatformServerSupport.await(session::getVerifyCode).getBoolean("result_success"));
        String code = server.verifyCode(session.getToken());

        Bundle wrong = PlatformServerSupport.await(cb -> manager.submitTestData("tester", "tester123", "x" + code, cb));
        assertFalse(wrong.getBoolean("result_success"));
        assertEquals(2, wrong.getInt(ServerSessionService.KEY_AGENT_LOGIN_ERROR_CODE));

        Bundle ok = PlatformServerSupport.await(cb -> manager.submitTestData("tester", "tester123", code, cb));
        assertTrue(ok.getBoolean("result_success"));
        assertEquals("Tester", ok.getString(ServerSessionService.KEY_AGENT_NICK_NAME));
        assertEquals("web-0001", ok.getString(ServerSessionService.KEY_AGENT_WEB_DEVICE_ID));
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void jwtLoginPostsTheFormUnderANewSession() {
        IManager manager = PlatformServerSupport.connect(server);

        Bundle result = PlatformServerSupport.await(cb -> manager.submitTestDataWithId("engineer", "eng-2026", "", cb));

        assertTrue(result.getBoolean("result_success"));
        assertEquals("Field engineer", result.getString(ServerSessionService.KEY_AGENT_NICK_NAME));
    }

    @Test
    public void registersTheAgentUnderANewSession() {
        IManager manager = PlatformServerSupport.connect(server);

        Bundle result = PlatformServerSupport.await(cb -> manager.getServerSession().registerTrafficAgent("agent-7", cb));

        assertTrue(result.getBoolean("result_success"));
        assertEquals("agent-7", result.getString(ServerSessionService.KEY_AGENT_NICK_NAME));
        assertEquals(1, server.agents().size());
        assertEquals("agent-7,agent-7", server.agents().get(0).get("userId").getAsString());
        assertEquals(result.getString(ServerSessionService.KEY_AGENT_WEB_DEVICE_ID),
                server.agents().get(0).get("deviceId").getAsString());
    }

    @Test
    public void uploadsATestResultWithTheOperatorOfTheHello() throws Exception {
        IManager manager = PlatformServerSupport.connect(server);
        JSONObject item = new JSONObject().put("testType", 1).put("result", new JSONObject().put("speed", 52.5));

        assertTrue(PlatformServerSupport.await(cb -> manager.uploadJson(item, cb)).getBoolean("result_success"));

        assertEquals(1, server.reports().size());
        JsonObject result = server.reports().get(0).getAsJsonObject("item").getAsJsonObject("result");
        assertEquals(52.5, result.get("speed").getAsDouble(), 0);
        assertEquals("China Mobile", result.get("operatorInfo").getAsString());
        assertEquals("410000", result.get("provinceCode").getAsString());
    }

    @Test
    public void sendsTheClientLog() throws Exception {
        IManager manager = PlatformServerSupport.connect(server);

        manager.sendReport(7, new JSONArray().put(new JSONObject().put("page", "speedTest")));

        assertTrue(PlatformServerSupport.idleUntil(() -> !server.clientLogs().isEmpty()));
        JsonObject log = server.clientLogs().get(0);
        assertEquals(7, log.get("targetId").getAsInt());
        assertEquals("speedTest", log.getAsJsonArray("contextData").get(0).getAsJsonObject().get("page").getAsString());
    }
}
