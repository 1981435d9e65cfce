/*
 * Builds HLS tests: a nested builder collects settings into two JSON objects it inherits from
 * BaseTest.Builder, then hands the finished class to the base build step, which returns an
 * HlsTest. Setters named setDefault write expected result values into mDefaultValue, and the other
 * setters write run settings into mTestParameter. Each setter returns the same builder, so calls
 * chain and end with build(). The test class itself only passes its config and agent on to
 * BaseTest.
 */
package com.calbelix.ndk.test;

import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;

import org.json.JSONObject;

/**
 * Adds no fields or overrides, so everything specific to HLS lives in the keys that the builder
 * writes.
 */
public class HlsTest extends BaseTest {

    /**
     * Protected, so code outside this package and its subclasses gets an instance through
     * Builder.build(), which passes HlsTest.class to the base builder.
     */
    protected HlsTest(JSONObject testConfig, TestAgent agent) {
        super(testConfig, agent);
    }


    /**
     * All six constructors pass the same fixed string "40" as the first argument to the base
     * builder. They differ only in which of url, config and agent they forward with it.
     */
    public static class Builder extends BaseTest.Builder<Builder> {

        public Builder() {
            super("40");
        }

        public Builder(TestAgent agent) {
            super("40", agent);
        }

        public Builder(String url) {
            super("40", url);
        }

        public Builder(String url, TestAgent agent) {
            super("40", url, agent);
        }

        public Builder(JSONObject config) {
            super("40", config);
        }

        public Builder(JSONObject config, TestAgent agent) {
            super("40", config, agent);
        }

        /**
         * This setter and the setDefault group after it touch only mDefaultValue and never
         * mTestParameter. Percentages are taken as int, while times, counts and throughput are
         * taken as long.
         */
        public Builder setDefaultSuccessPercent(int successPercent) {
            JsonUtils.putValue(mDefaultValue, "successPercent", successPercent);
            return this;
        }

        public Builder setDefaultFirstFrameTime(long firstFrameTime) {
            JsonUtils.putValue(mDefaultValue, "firstFrameTime", firstFrameTime);
            return this;
        }

        public Builder setDefaultFirstByteTime(long firstByteTime) {
            JsonUtils.putValue(mDefaultValue, "firstByteTime", firstByteTime);
            return this;
        }

        public Builder setDefaultTotalBufferTime(long totalBufferTime) {
            JsonUtils.putValue(mDefaultValue, "totalBufferTime", totalBufferTime);
            return this;
        }

        public Builder setDefaultAvgBufferTime(long avgBufferTime) {
            JsonUtils.putValue(mDefaultValue, "avgBufferTime", avgBufferTime);
            return this;
        }

        public Builder setDefaultDownloadTime(long downloadTime) {
            JsonUtils.putValue(mDefaultValue, "downloadTime", downloadTime);
            return this;
        }

        public Builder setDefaultResolveTime(long resolveTime) {
            JsonUtils.putValue(mDefaultValue, "resolveTime", resolveTime);
            return this;
        }

        public Builder setDefaultConnectedPercent(int connectedPercent) {
            JsonUtils.putValue(mDefaultValue, "connectedPercent", connectedPercent);
            return this;
        }

        public Builder setDefaultBufferAgainPercent(int bufferAgainPercent) {
            JsonUtils.putValue(mDefaultValue, "bufferAgainPercent", bufferAgainPercent);
            return this;
        }

        public Builder setDefaultThroughput(long throughput) {
            JsonUtils.putValue(mDefaultValue, "throughput", throughput);
            return this;
        }

        public Builder setDefaultConnectTime(long connectTime) {
            JsonUtils.putValue(mDefaultValue, "connectTime", connectTime);
            return this;
        }

        public Builder setDefaultFirstBufferTime(long firstBufferTime) {
            JsonUtils.putValue(mDefaultValue, "firstBufferTime", firstBufferTime);
            return this;
        }

        public Builder setDefaultResolvedPercent(int resolvedPercent) {
            JsonUtils.putValue(mDefaultValue, "resolvedPercent", resolvedPercent);
            return this;
        }

        public Builder setDefaultBufferTimes(long bufferTimes) {
            JsonUtils.putValue(mDefaultValue, "bufferTimes", bufferTimes);
            return this;
        }

        /**
         * 设置首缓冲时间是否只包括视频首缓冲时间
         *
         * @param effective 是否只包含视频首缓冲时间
         * @return 配置实例
         */
        public Builder setFirstBufferEffective(boolean effective) {
            // Unlike the setDefault group, this and the setters after it write into
            // mTestParameter, next to the other run settings.
            JsonUtils.putValue(mTestParameter, "firstBufferEffective", effective);
            return this;
        }

        /**
         * 设置视频的清晰度档次
         *
         * @param videoDefinition 视频的清晰度档次
         * @return 配置实例
         */
        public Builder setVideoDefinition(int videoDefinition) {
            JsonUtils.putValue(mTestParameter, "videoDefinition", videoDefinition);
            return this;
        }

        /**
         * The flag is stored as a boolean under "exportLocationInfo", with no check against the
         * other settings.
         */
        public Builder setExportLocationInfo(boolean export) {
            JsonUtils.putValue(mTestParameter, "exportLocationInfo", export);
            return this;
        }

        /**
         * 设置测试用户代理
         *
         * @param ua 用户代理信息
         * @return 配置实例
         */
        public Builder setUserAgent(String ua) {
            // A null or empty agent string is passed on to JsonUtils.putValue as given, with no
            // check here.
            JsonUtils.putValue(mTestParameter, "userAgent", ua);
            return this;
        }

        public Builder setUseDnsCache(boolean useDnsCache) {
            JsonUtils.putValue(mTestParameter, "useDnsCache", useDnsCache);
            return this;
        }

        public Builder setOnlyTestingAndSummary(boolean onlyTestingAndSummary) {
            JsonUtils.putValue(mTestParameter, "onlyTestingAndSummary", onlyTestingAndSummary);
            return this;
        }

        /**
         * The four long settings from here on are written under their own keys with no range
         * check, so zero or negative values reach the parameter object unchanged.
         */
        public Builder setBufferTime(long bufferTime) {
            JsonUtils.putValue(mTestParameter, "bufferTime", bufferTime);
            return this;
        }

        public Builder setLiveRequestM3u8Time(long liveRequestM3u8Time) {
            JsonUtils.putValue(mTestParameter, "liveRequestM3u8Time", liveRequestM3u8Time);
            return this;
        }

        public Builder setMaxDownloadSize(long maxDownloadSize) {
            JsonUtils.putValue(mTestParameter, "maxDownloadSize", maxDownloadSize);
            return this;
        }

        public Builder setDuration(long duration) {
            JsonUtils.putValue(mTestParameter, "duration", duration);
            return this;
        }

        @Override
        public HlsTest build() {
            // Passing the concrete class lets the generic base build step return an HlsTest, and
            // the override narrows the return type so callers need no cast.
            return super.build(HlsTest.class);
        }
    }

}
