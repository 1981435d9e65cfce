/*
 * Runs a ping test through the agent's speed-test entry points instead of the base creation path,
 * and adds a once-a-second synthetic progress message. start() begins posting a task that feeds
 * handleAgentMessage a JSON object with complete set to false and the current agent token. The
 * task keeps re-posting until stop() is called, a message with complete set to true arrives, or
 * the status leaves the range strictly between STATUS_READY and STATUS_END. Its builder throws
 * away the prepared parameters and rebuilds them from fixed packet settings and the host IP of the
 * agent's first reference.
 */
package com.calbelix.ndk.test;

import android.text.TextUtils;

import com.calbelix.common.SystemManager;
import com.calbelix.ndk.agent.IAgentDataCallback;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import org.json.JSONObject;

public class PingSpeedTest extends PingTest {

    /**
     * Created on the first start and set to null on stop, so a null value means no progress task
     * is scheduled.
     */
    private Handler mStepHandler;
    private static final long TIME_DELAY_SIMULATE_STEP_DATA = 1000L;

    /**
     * Each tick runs only while the status is above STATUS_READY and below STATUS_END, which by
     * the TestStatus constants means STATUS_WAITING or STATUS_STARTED.
     */
    private Runnable simulateStepDataTask = new Runnable() {

        @Override
        public void run() {
            if (mStatus <= Test.TestStatus.STATUS_READY || mStatus >= Test.TestStatus.STATUS_END) {
                return;
            }

            // stopSimulateStepData sets the handler to null, so a tick that is already running
            // returns here instead of scheduling itself again.
            if (mStepHandler == null) {
                return;
            }

            // The token is joined into the JSON text as a number. The resulting message goes
            // through the same handler as real agent data, so observers see a new step every
            // TIME_DELAY_SIMULATE_STEP_DATA milliseconds.
            JSONObject data = JsonUtils.parseObject("{\"complete\": false, \"testId\":" + mAgentToken + "}");
            handleAgentMessage(data);
            mStepHandler.postDelayed(this, TIME_DELAY_SIMULATE_STEP_DATA);
        }

    };

    public PingSpeedTest(JSONObject testConfig, TestAgent agent) {
        super(testConfig, agent);
    }

    @Override
    public void start() {
        // The base start runs first, so the status has moved past STATUS_READY before
        // startSimulateStepData checks it. Otherwise no ticks would be scheduled.
        super.start();
        startSimulateStepData();
    }

    @Override
    protected long onCreateTest(JSONObject testArgs, IAgentDataCallback agentCallback) {
        return mTestAgent.createSpeedTest(testArgs.toString(), agentCallback);
    }

    @Override
    protected void onCancelTest(long agentToken) {
        mTestAgent.cancelSpeedTest(agentToken);
    }

    @Override
    public void stop() {
        super.stop();
        stopSimulateStepData();
    }

    @Override
    protected boolean handleAgentMessage(JSONObject data) {
        boolean result = super.handleAgentMessage(data);
        // optBoolean returns false when the key is missing, so only a message that explicitly has
        // complete set to true ends the ticks.
        if (data.optBoolean("complete")) {
            stopSimulateStepData();
        }
        return result;
    }

    private void startSimulateStepData() {
        if (mStatus <= Test.TestStatus.STATUS_READY) {
            return;
        }

        if (mStatus >= Test.TestStatus.STATUS_END) {
            return;
        }

        if (mStepHandler == null) {
            // The handler is kept and reused across ticks, and stopSimulateStepData sets it back
            // to null.
            mStepHandler = new Handler();
        }

        mStepHandler.post(simulateStepDataTask);
    }

    private void stopSimulateStepData() {
        if (mStepHandler != null) {
            mStepHandler.removeCallbacks(simulateStepDataTask);
            mStepHandler = null;
        }
    }

    @Override
    public void setBlocked(boolean isBlocked) {
        // Blocking mode is refused outright, so results can only be read through a registered
        // observer.
        throw new RuntimeException(
                "This test don't support block, you have to register an observer!");
    }

    public static class Builder extends PingTest.Builder {

        public Builder() {
            super();
        }

        public Builder(String url) {
            super(url);
        }

        public Builder(JSONObject config) {
            super(config);
        }

        public Builder(TestAgent agent) {
            super(agent);
        }

        public Builder(String url, TestAgent agent) {
            super(url, agent);
        }

        public Builder(JSONObject config, TestAgent agent) {
            super(config, agent);
        }

        @Override
        protected void onTestParameterPrepared(JSONObject parameter) {
            // All keys of the prepared parameters are cleared, so none of the earlier builder
            // settings passed in here survive. Only the values set below and in setServerConfig
            // remain.
            JsonUtils.clearKeys(parameter);


            JSONObject server = new JSONObject();
            JSONObject networkTestServer = new JSONObject();

            JsonUtils.putValue(server, "networktest", networkTestServer);

            // Fixed defaults are written under "networktest": 10 packets of 64 bytes, 64 hops, a
            // 1000 × 1000 packet timeout and a 200 × 1000 spacing. With these, PingTest.updateArgs
            // computes a test timeout of 10 × (1,000,000 + 200,000) + 10,000,000 = 22,000,000.
            JsonUtils.putValue(networkTestServer, "packetCount", 10);
            JsonUtils.putValue(networkTestServer, "payloadSize", 64);
            JsonUtils.putValue(networkTestServer, "packetTimeout", 1000L * 1000);
            JsonUtils.putValue(networkTestServer, "maxTtl", 64);
            JsonUtils.putValue(networkTestServer, "spacingTime", 200L * 1000);
            JsonUtils.putValue(networkTestServer, "pieceSize", SystemManager.getBandwidthLimit());
            String packageName = mTestAgent.getPackageName();
            JsonUtils.putValue(networkTestServer, "package", packageName);

            setServerConfig(server);
        }

        public Builder setServerConfig(JSONObject config) {
            // An empty config skips the merge but does not return early, so hostAddress,
            // protocolType and url are still written below.
            if (JsonUtils.isEmptyObject(config)) {
                Logger.debug("BaseTest.Builder", "You set server config point to null!");
            } else {
                config = config.optJSONObject("networktest");
                JsonUtils.mergeInto(mTestParameter, config);
            }

            // Only the first entry of the agent's reference array is used. When that entry is
            // missing, the IP becomes "", so hostAddress and url are both set to an empty string.
            JSONObject ref = JsonUtils.parseArray(mTestAgent.getReferences(1)).optJSONObject(0);
            String ip;
            if (ref == null) {
                ip = "";
            } else {
                ip = ref.optString("hostIp");
            }
            JsonUtils.putValue(mTestParameter, "hostAddress", ip);
            JsonUtils.putValue(mTestParameter, "protocolType", 0);

            String url;
            if (!TextUtils.isEmpty(ip) && !ip.matches("https?://.*")) {
                url = "http://" + ip;
            } else {
                url = ip;
            }
            JsonUtils.putValue(mTestParameter, "url", url);
            return this;
        }

        public Builder setUrl(String url) {
            // Unlike setServerConfig, this uses a startsWith check. A null or empty url is stored
            // without a prefix.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            JsonUtils.putValue(mTestParameter, "url", url);
            return this;
        }

        public Builder setHostAddress(String host) {
            JsonUtils.putValue(mTestParameter, "hostAddress", host);
            return this;
        }

        public Builder setPackage(String pkg) {
            JsonUtils.putValue(mTestParameter, "package", pkg);
            return this;
        }

        public Builder setPayloadSize(long payloadSize) {
            JsonUtils.putValue(mTestParameter, "payloadSize", payloadSize);
            return this;
        }

        public Builder setMaxTtl(int maxTtl) {
            JsonUtils.putValue(mTestParameter, "maxTtl", maxTtl);
            return this;
        }

        public Builder setPieceSize(long pieceSize) {
            JsonUtils.putValue(mTestParameter, "pieceSize", pieceSize);
            return this;
        }

        @Override
        public PingSpeedTest build() {
            return super.build(PingSpeedTest.class);
        }
    }

}
