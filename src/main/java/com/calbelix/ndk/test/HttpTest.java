/*
 * Builds HTTP page tests through a nested builder that fills two JSON objects inherited from
 * BaseTest.Builder. Run limits, such as download size, timeouts, depth and response codes, go into
 * mTestParameter. Expected result values from the setDefault setters go into mDefaultValue.
 * build() passes HttpTest.class to the base build step, and the test class itself only forwards
 * its config and agent to BaseTest.
 */
package com.calbelix.ndk.test;

import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;

import org.json.JSONObject;

public class HttpTest extends BaseTest {

    /**
     * Public, unlike the HLS test, so callers can also create an instance directly from a prepared
     * config and agent without using the builder.
     */
    public HttpTest(JSONObject testConfig, TestAgent agent) {
        super(testConfig, agent);
    }


    /**
     * Each constructor passes the fixed string "11" to the base builder, plus whichever of URL,
     * config and agent it receives.
     */
    public static class Builder extends BaseTest.Builder<Builder> {

        public Builder() {
            super("11");
        }

        public Builder(String httpUrl) {
            super("11", httpUrl);
        }

        public Builder(JSONObject config) {
            super("11", config);
        }

        public Builder(TestAgent agent) {
            super("11", agent);
        }

        public Builder(String httpUrl, TestAgent agent) {
            super("11", httpUrl, agent);
        }

        public Builder(JSONObject config, TestAgent agent) {
            super("11", config, agent);
        }

        /**
         * 设置网页测速限制下载的文件大小
         *
         * @param maxDownloadSize 限制下载大小
         * @return 配置实例
         */
        public Builder setMaxDownloadSize(long maxDownloadSize) {
            JsonUtils.putValue(mTestParameter, "maxDownloadSize", maxDownloadSize);
            return this;
        }

        /**
         * Taken as long even though it is a count, and stored under "maxSubCount" as is.
         */
        public Builder setMaxSubCount(long maxSubCount) {
            JsonUtils.putValue(mTestParameter, "maxSubCount", maxSubCount);
            return this;
        }

        public Builder setItemTimeoutTime(long itemTimeout) {
            JsonUtils.putValue(mTestParameter, "itemTimeoutTime", itemTimeout);
            return this;
        }

        /**
         * Stored as a plain boolean, with no check here against the download size or depth limits
         * set by the other setters.
         */
        public Builder setHeadOnly(boolean headOnly) {
            JsonUtils.putValue(mTestParameter, "headOnly", headOnly);
            return this;
        }

        /**
         * 设置用户代理
         *
         * @param ua 用户代理信息
         * @return 配置实例
         */
        public Builder setUserAgent(String ua) {
            JsonUtils.putValue(mTestParameter, "userAgent", ua);
            return this;
        }

        public Builder setMaxPageDepth(int maxPageDepth) {
            JsonUtils.putValue(mTestParameter, "maxPageDepth", maxPageDepth);
            return this;
        }

        /**
         * The index is stored as given, and nothing here checks it against the number of results.
         */
        public Builder setPrimaryResultIndex(int primaryResultIndex) {
            JsonUtils.putValue(mTestParameter, "primaryResultIndex", primaryResultIndex);
            return this;
        }

        /**
         * The codes go in as one string and are not split or validated here, so their format is
         * whatever the reader of "validResponseCodes" expects.
         */
        public Builder setValidResponseCodes(String validResponseCodes) {
            JsonUtils.putValue(mTestParameter, "validResponseCodes", validResponseCodes);
            return this;
        }

        /**
         * The percent is not clamped, so a value outside 0 to 100 is stored unchanged.
         */
        public Builder setMinLoadPercent(int minLoadPercent) {
            JsonUtils.putValue(mTestParameter, "minLoadPercent", minLoadPercent);
            return this;
        }

        public Builder setMaxLoadTime(long maxLoadTime) {
            JsonUtils.putValue(mTestParameter, "maxLoadTime", maxLoadTime);
            return this;
        }

        public Builder setNormalDownloadSpeed(long normalDownloadSpeed) {
            JsonUtils.putValue(mTestParameter, "normalDownloadSpeed", normalDownloadSpeed);
            return this;
        }

        public Builder setMaxDownloadSpeed(long maxDownloadSpeed) {
            JsonUtils.putValue(mTestParameter, "maxDownloadSpeed", maxDownloadSpeed);
            return this;
        }

        /**
         * From here down, every setter writes an expected value into mDefaultValue instead of
         * mTestParameter.
         */
        public Builder setDefaultResolveTime(long resolveTime) {
            JsonUtils.putValue(mDefaultValue, "resolveTime", resolveTime);
            return this;
        }

        public Builder setDefaultConnectTime(long connectTime) {
            JsonUtils.putValue(mDefaultValue, "connectTime", connectTime);
            return this;
        }

        public Builder setDefaultFirstByteTime(long firstByteTime) {
            JsonUtils.putValue(mDefaultValue, "firstByteTime", firstByteTime);
            return this;
        }

        /**
         * The only default taken as a double; the others are int percentages or long times and
         * sizes.
         */
        public Builder setDefaultMeanQuality(double meanQuality) {
            JsonUtils.putValue(mDefaultValue, "meanQuality", meanQuality);
            return this;
        }

        public Builder setDefaultTotalTime(long totalTime) {
            JsonUtils.putValue(mDefaultValue, "totalTime", totalTime);
            return this;
        }

        public Builder setDefaultThroughput(long throughput) {
            JsonUtils.putValue(mDefaultValue, "throughput", throughput);
            return this;
        }

        public Builder setDefaultConnectedPercent(int connectedPercent) {
            JsonUtils.putValue(mDefaultValue, "connectedPercent", connectedPercent);
            return this;
        }

        public Builder setDefaultLoadedPercent(int loadedPercent) {
            JsonUtils.putValue(mDefaultValue, "loadedPercent", loadedPercent);
            return this;
        }

        public Builder setDefaultSuccessPercent(int successPercent) {
            JsonUtils.putValue(mDefaultValue, "successPercent", successPercent);
            return this;
        }

        public Builder setDefaultFirstPageTime(long firstPageTime) {
            JsonUtils.putValue(mDefaultValue, "firstPageTime", firstPageTime);
            return this;
        }

        public Builder setDefaultPageLoadTime(long pageLoadTime) {
            JsonUtils.putValue(mDefaultValue, "pageLoadTime", pageLoadTime);
            return this;
        }

        @Override
        public HttpTest build() {
            // Passing the concrete class lets the generic base build step return an HttpTest
            // without a cast at the call site.
            return super.build(HttpTest.class);
        }
    }

}
