package com.calbelix.ndk.testagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbelix.platformserver.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AgentRegistrationTest {

    /** The steps AssistTestLoginModel.connectAgent takes, against the platform server stand-in. */
    @Test
    public void registrationFollowsTheServersAnswer() throws Exception {
        PlatformServer server = PlatformServer.start(0, new File("stubs/platform-server"));
        try {
            TestAgent agent = TestAgent.Stub.asInterface(RuntimeEnvironment.getApplication());
            // the agent's config file names the platform's agent port
            File cfg = new File(agent.getAgentServiceConfig().getCloudAgentFilePath());
            JSONObject json = new JSONObject(new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8));
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), json.getString("PackageName"));
            Files.write(cfg.toPath(), json.put("ServerPort", server.port()).toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(agent.startAgent());

            List<String> status = new CopyOnWriteArrayList<>();
            long id = agent.addAgentStatusNotify(status::add);
            agent.setAgentStatusInterval(100L);
            agent.getAgentServiceConfig().setServerAddress(server.url());
            agent.getAgentServiceConfig().setWebDeviceId("web-0001"); // the webDeviceId login gives user "tester"
            assertTrue(agent.register2Server());
            assertTrue(agent.isServerRegistered());
            status.clear();
            long end = System.currentTimeMillis() + 3000;
            while (status.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
            JSONObject global = new JSONObject(status.get(status.size() - 1)).getJSONObject("global");
            assertTrue(global.getBoolean("needConnect"));
            assertEquals(TestAgent.ConnectStatus.CONNECTED.intVal(), global.getInt("serverConnectStatus"));
            agent.removeAgentStatusNotify(id);

            agent.getAgentServiceConfig().setWebDeviceId("web-9999");
            assertFalse(agent.register2Server());
            assertFalse(agent.isServerRegistered());
        } finally {
            server.stop();
        }
    }
}
