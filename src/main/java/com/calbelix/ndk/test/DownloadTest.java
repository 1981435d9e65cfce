/*
 * Runs download speed tests of type "1000". Creation and cancellation go to the agent's speed-test
 * calls, with args sent as a JSON string, and blocking is refused, so results come only through an
 * observer. Its Builder keeps a server config and a list of reference points. At build time,
 * beforeBuild copies timing values from the config, picks the thread count and file size by the
 * bandwidth flag, and fetches references from the agent when none were set. It then turns the
 * references into one download URL per thread under testParameter.references.
 */
package com.calbelix.ndk.test;

import com.calbelix.ndk.agent.IAgentDataCallback;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载测试，继承 {@link BaseTest} ，完成了下载任务 <br>
 * 此类提供了 {@link Builder} 用于创建 <code>DownloadTest</code> 对象 <br>
 * 默认并发数为 1 <br>
 */
public class DownloadTest extends BaseTest {

    public DownloadTest(JSONObject args, TestAgent agent) {
        super(args, agent);
    }

    /** 创建下载测试 */
    @Override
    protected long onCreateTest(JSONObject args, IAgentDataCallback callback) {
        // The returned value becomes the token that is compared with testId in reported results.
        long i = mTestAgent.createSpeedTest(args.toString(), callback);
        return i;
    }

    /** 下载测试取消方法 */
    @Override
    protected void onCancelTest(long token) {
        mTestAgent.cancelSpeedTest(token);
    }

    @Override
    public void setBlocked(boolean block) {
        // Always throws, so this test never takes the blocking wait in start(); a caller must
        // register an observer to get results.
        throw new RuntimeException("This test don't support block, you have to register an observer!");
    }

    public static class Builder extends BaseTest.Builder<Builder> {

        /** 默认的下载线程数 */
        protected static final int DEFAULT_THREAD_COUNT = 1;

        /** 默认的下载文件大小 */
        protected static final long DEFAULT_SIZE = 500000L;

        /** 下载参数配置 */
        protected JSONObject mServerConfig;
        /** 下载节点地址 */
        protected JSONArray mReferences;
        /** 是否为高带宽 */
        protected boolean isHighBandwidth;

        public Builder() {
            super("1000");
        }

        public Builder(String parameter) {
            super("1000", parameter);
        }

        public Builder(JSONObject parameter) {
            super("1000", parameter);
        }

        public Builder(TestAgent agent) {
            super("1000", agent);
        }

        public Builder(String parameter, TestAgent agent) {
            super("1000", parameter, agent);
        }

        public Builder(JSONObject parameter, TestAgent agent) {
            super("1000", parameter, agent);
        }

        /**
         * Creates the config and reference containers while the base constructor runs; the fields
         * have no initializers, so these objects are kept. They stay outside mFinalArgs until
         * beforeBuild writes values derived from them.
         */
        @Override
        protected void onTestParameterPrepared(JSONObject mTestParameter) {
            mReferences = new JSONArray();
            mServerConfig = new JSONObject();
        }

        /**
         * 设置服务器配置参数
         */
        public Builder setServerConfig(JSONObject serverConfig) {
            // The previous config is cleared first, and only the speedtest sub-object is copied.
            // With an empty argument, beforeBuild falls back to 0 for the timing keys and to the
            // default thread count and size.
            JsonUtils.clearKeys(mServerConfig);
            if (JsonUtils.isEmptyObject(serverConfig))
                Logger.debug(TAG, "You set server config point to null!");
            else JsonUtils.copyInto(mServerConfig, serverConfig.optJSONObject("speedtest"));
            return this;
        }

        /**
         * 设置是否为高带宽测试，如果是，则使用高带宽的配置参数，否则使用默认的低带宽
         */
        public Builder setHighBandwidth(boolean isHighBandwidth) {
            this.isHighBandwidth = isHighBandwidth;
            return this;
        }

        /**
         * 设置 DownloadTest 的下载参考点，如果参考点为空将在构建时从 agent 获取参考点
         */
        public Builder setReferencePoint(JSONArray reference) {
            // Existing references are replaced, not added to. beforeBuild also calls this method
            // when it loads references from the agent.
            JsonUtils.clearArray(mReferences);
            if (JsonUtils.isEmptyArray(reference)) {
                Logger.debug(TAG, "You set reference point to null!");
            } else {
                JsonUtils.appendAll(mReferences, reference);
            }
            return this;
        }

        @Override
        protected void beforeBuild(JSONObject mFinalArgs, TestAgent mTestAgent) {
            // continueTimes feeds both continueCount and continueTimes; a missing config key
            // yields 0.
            JsonUtils.putValue(mTestParameter, "continueCount", mServerConfig.optInt("continueTimes"));
            JsonUtils.putValue(mTestParameter, "continueTimes", mServerConfig.optInt("continueTimes"));
            JsonUtils.putValue(mTestParameter, "jitterThroughput", mServerConfig.optLong("jitterThroughput"));
            JsonUtils.putValue(mTestParameter, "maxTestTime", mServerConfig.optLong("maxTestTime"));
            JsonUtils.putValue(mTestParameter, "minTestTime", mServerConfig.optLong("minTestTime"));
            // When the chosen key is missing, 1 thread and size 500000 are used.
            int thread = mServerConfig.optInt(isHighBandwidth
                    ? "threadCountHigh" : "threadCountLow", DEFAULT_THREAD_COUNT);
            long size = mServerConfig.optLong(isHighBandwidth
                    ? "downloadSizeHigh" : "downloadSizeLow", DEFAULT_SIZE);
            // With size 500000 the format becomes
            // "%s/speed/500000.data?size=512000000&client=speedtester", because the query size is
            // size * 1024 computed as a long.
            String uriFormat = "%s/speed/" + size + ".data?size=" + size * 1024L + "&client=speedtester";
            // References are fetched from the agent, with argument 3, only when none were set. An
            // empty reply leaves the list empty, and handleReferences then returns no URLs.
            if (JsonUtils.isEmptyArray(mReferences)) {
                setReferencePoint(JsonUtils.parseArray(mTestAgent.getReferences(3)));
            }
            JsonUtils.putValue(mTestParameter, "references", handleReferences(uriFormat, thread));
        }

        protected JSONArray handleReferences(String uriFormat, int thread) {
            JSONArray array = new JSONArray();
            if (JsonUtils.isEmptyArray(mReferences)) Logger.debug(TAG, "Reference is empty, can't handle it!");
            else {
                // Cycles over the references until thread URLs exist. For example, 3 threads and 2
                // references give URLs from entries 0, 1 and then 0 again; a thread count of 0 or
                // less gives an empty array.
                loop:
                while (thread > 0) {
                    for (int i = 0; i < mReferences.length(); i++) {
                        //使用 attributes 中的 extra 字段作为 hostIp
                        String extra = JsonUtils.parseObject(mReferences.optJSONObject(i).optString("attributes"))
                                .optString("extra");
                        // Each reference's attributes string is parsed, and its extra value is
                        // stored as hostIp on the reference itself before filling the %s slot.
                        JsonUtils.putValue(mReferences.optJSONObject(i), "hostIp", extra);
                        String calldownIp = String.format(uriFormat, mReferences.optJSONObject(i).optString("hostIp"));
                        String calldownIpRegex = "https?://.*";
                        if (!calldownIp.matches(calldownIpRegex)) {
                            //缺少协议头时补全
                            calldownIp = "http://" + calldownIp;
                        }
                        JSONObject uri = new JSONObject();
                        JsonUtils.putValue(uri, "url", calldownIp);
                        JsonUtils.appendValue(array, uri);
                        thread--;
                        if (thread <= 0) break loop;
                    }
                }
            }
            return array;
        }

        @Override
        public DownloadTest build() {
            return build(DownloadTest.class);
        }

    }

}
