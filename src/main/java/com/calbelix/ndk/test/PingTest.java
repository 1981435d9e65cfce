/*
 * Ping test whose updateArgs reads the host address from the nested parameter.testParameter object
 * and sizes the overall timeout from the packet settings. The result is stored both in
 * mTestDuration and as "testTimeout" in the parameter object. The nested builder passes the fixed
 * string "1" to the base builder, writes run settings into mTestParameter and expected values into
 * mDefaultValue, and adds the agent's package name once the parameters are prepared.
 */
package com.calbelix.ndk.test;

import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;

import org.json.JSONObject;

public class PingTest extends BaseTest {

    /**
     * Set in updateArgs, defaulting to "" when the parameter has no hostAddress key. It stays null
     * until updateArgs has run.
     */
    private String mHostAddress;

    public PingTest(JSONObject testConfig, TestAgent agent) {
        super(testConfig, agent);
    }

    @Override
    protected void updateArgs() {
        // The base update runs first, because the lookups below read args, which it is expected to
        // refresh.
        super.updateArgs();

        mHostAddress = args.optJSONObject("parameter")
                .optJSONObject("testParameter").optString("hostAddress", "");

        JSONObject parameterValue = args.optJSONObject("parameter")
                .optJSONObject("testParameter");

        if (JsonUtils.isEmptyObject(parameterValue)) {
            // do nothing
        } else {
            // optLong returns 0 for a missing key, so a parameter without packet settings gives a
            // timeout equal to the margin alone, 10,000,000.
            long packetCount = parameterValue.optLong("packetCount");
            long packetTimeout = parameterValue.optLong("packetTimeout");
            long spacingTime = parameterValue.optLong("spacingTime");

            // every packet may take its timeout plus the spacing, with a fixed margin on top
            long testTimeout = packetCount * (packetTimeout + spacingTime) + 10 * 1000 * 1000;
            // For non-negative inputs the added margin keeps the sum above zero, so this branch
            // then always replaces mTestDuration.
            if (testTimeout != 0) {
                mTestDuration = testTimeout;
                JsonUtils.putValue(
                        args.optJSONObject("parameter"),
                        "testTimeout",
                        testTimeout);
            }
        }
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    public static class Builder extends BaseTest.Builder<Builder> {

        public Builder() {
            super("1");
        }

        public Builder(String ip) {
            super("1", ip);
        }

        public Builder(JSONObject config) {
            super("1", config);
        }

        public Builder(TestAgent agent) {
            super("1", agent);
        }

        public Builder(String ip, TestAgent agent) {
            super("1", ip, agent);
        }

        public Builder(JSONObject config, TestAgent agent) {
            super("1", config, agent);
        }

        /**
         * 协议类型
         *
         * @param type 协议类型
         */
        public Builder setProtocolType(int type) {
            JsonUtils.putValue(mTestParameter, "protocolType", type);
            return this;
        }

        /**
         * 测试包个数
         *
         * @param number 包个数
         */
        public Builder setPacketCount(int number) {
            JsonUtils.putValue(mTestParameter, "packetCount", number);
            return this;
        }

        /**
         * 各个数据报间的时间间隔
         *
         * @param spacingTime 时间间隔
         */
        public Builder setSpacingTime(long spacingTime) {
            JsonUtils.putValue(mTestParameter, "spacingTime", spacingTime);
            return this;
        }

        /**
         * 测试ping包的超时时间
         *
         * @param packetTimeout 超时时间
         */
        public Builder setPacketTimeout(long packetTimeout) {
            JsonUtils.putValue(mTestParameter, "packetTimeout", packetTimeout);
            return this;
        }

        public Builder setPortUnreachAsFail(boolean portUnreachAsFail) {
            JsonUtils.putValue(mTestParameter, "portUnreachAsFail", portUnreachAsFail);
            return this;
        }

        /**
         * Takes a long and stores it under "saveSubData" unchanged, with no check on its range.
         */
        public Builder setSaveSubData(long saveSubData) {
            JsonUtils.putValue(mTestParameter, "saveSubData", saveSubData);
            return this;
        }

        public Builder setSubDataMinInterval(long subDataMinInterval) {
            JsonUtils.putValue(mTestParameter, "subDataMinInterval", subDataMinInterval);
            return this;
        }

        public Builder setSubDataStatisticsInterval(String subDataStatisticsInterval) {
            JsonUtils.putValue(mTestParameter, "subDataStatisticsInterval", subDataStatisticsInterval);
            return this;
        }

        /**
         * The value is stored under the key "saveIpResult".
         */
        public Builder setSaveIpResultl(boolean saveIpResultl) {
            JsonUtils.putValue(mTestParameter, "saveIpResult", saveIpResultl);
            return this;
        }

        public Builder setAllLossAsFail(boolean allLossAsFail) {
            JsonUtils.putValue(mTestParameter, "allLossAsFail", allLossAsFail);
            return this;
        }

        /**
         * From here down, expected values go into mDefaultValue rather than into the run
         * parameters.
         */
        public Builder setDefaultLossPercent(int lossPercent) {
            JsonUtils.putValue(mDefaultValue, "lossPercent", lossPercent);
            return this;
        }

        public Builder setDefaultAvgDelay(long avgDelay) {
            JsonUtils.putValue(mDefaultValue, "avgDelay", avgDelay);
            return this;
        }

        public Builder setDefaultAvgJitter(long avgJitter) {
            JsonUtils.putValue(mDefaultValue, "avgJitter", avgJitter);
            return this;
        }


        @Override
        protected void onTestParameterPrepared(JSONObject parameter) {
            // Writes into mTestParameter and does not touch the passed-in parameter object.
            // PingSpeedTest replaces this step entirely but adds the package key itself.
            String packageName = mTestAgent.getPackageName();
            JsonUtils.putValue(mTestParameter, "package", packageName);
        }

        @Override
        public PingTest build() {
            return super.build(PingTest.class);
        }
    }

}
