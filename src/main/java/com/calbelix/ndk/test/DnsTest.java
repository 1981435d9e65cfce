/*
 * Configures and creates DNS resolution tests of type "5" on top of BaseTest, which supplies the
 * whole run lifecycle unchanged. Its Builder appends one resource holding a source node, a
 * destination and a destAttributes object with the DNS server, port and domain. Its setters edit
 * that resource, the testParameter object or the defaultValue object before build() creates the
 * DnsTest reflectively.
 */
package com.calbelix.ndk.test;

import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** DNS解析测试任务 */
public class DnsTest extends BaseTest {

    /**
     * Builder.build locates this constructor by its (JSONObject, TestAgent) signature.
     */
    public DnsTest(JSONObject args, TestAgent agent) {
        super(args, agent);
    }

    public static class Builder extends BaseTest.Builder<Builder> {

        /**
         * Both fields are set from onResourcesPrepared while the base constructor runs; they have
         * no initializers, so those values survive.
         */
        private JSONObject mResource;
        private JSONObject mDestAttributes;

        public Builder() {
            super("5");
        }

        public Builder(String p) {
            super("5", p);
        }

        public Builder(JSONObject p) {
            super("5", p);
        }

        public Builder(TestAgent t) {
            super("5", t);
        }

        public Builder(String p, TestAgent t) {
            super("5", p, t);
        }

        public Builder(JSONObject p, TestAgent t) {
            super("5", p, t);
        }

        @Override
        protected void onResourcesPrepared(JSONArray mResources) {
            // A new resource is appended even when the given parameter already lists resources, so
            // this builder's own setters only ever edit the appended entry. Port 53 is the
            // standard DNS port.
            mResource = new JSONObject();
            mDestAttributes = new JSONObject();
            mResources.put(mResource);
            JsonUtils.putValue(mResource, "sourceNodeIp", "0.0.0.0");
            JsonUtils.putValue(mResource, "destNodeIp", "www.baidu.com");
            JsonUtils.putValue(mResource, "destAttributes", mDestAttributes);
            JsonUtils.putValue(mDestAttributes, "dnsServerIp", "8.8.8.8");
            JsonUtils.putValue(mDestAttributes, "dnsServerPort", 53);
            JsonUtils.putValue(mDestAttributes, "testDomain", "www.baidu.com");
        }

        /**
         * The domain is written both as the resource's destNodeIp and as testDomain in
         * destAttributes, keeping the two in step. The base setDestNodeIp changes only destNodeIp,
         * and does so on every resource.
         */
        public Builder setTestDomain(String testDomain) {
            JsonUtils.putValue(mResource, "destNodeIp", testDomain);
            JsonUtils.putValue(mDestAttributes, "testDomain", testDomain);
            return this;
        }

        public Builder setDnsServerPort(int dnsServerPort) {
            JsonUtils.putValue(mDestAttributes, "dnsServerPort", dnsServerPort);
            return this;
        }

        public Builder setDnsServerIp(String dnsServerIp) {
            JsonUtils.putValue(mDestAttributes, "dnsServerIp", dnsServerIp);
            return this;
        }

        public Builder setPacketCount(int packetCount) {
            // These options go into the same testParameter object that the base builder's
            // setTestParameter copies into.
            JsonUtils.putValue(mTestParameter, "packetCount", packetCount);
            return this;
        }

        public Builder setIgnoreCount(int ignoreCount) {
            JsonUtils.putValue(mTestParameter, "ignoreCount", ignoreCount);
            return this;
        }

        public Builder setRoundItemCount(int roundItemCount) {
            JsonUtils.putValue(mTestParameter, "roundItemCount", roundItemCount);
            return this;
        }

        public Builder setSpacingTime(long spacingTime) {
            JsonUtils.putValue(mTestParameter, "spacingTime", spacingTime);
            return this;
        }

        public Builder setExcludeFailed(boolean excludeFailed) {
            JsonUtils.putValue(mTestParameter, "excludeFailed", excludeFailed);
            return this;
        }

        public Builder setSaveSubResult(boolean saveSubResult) {
            JsonUtils.putValue(mTestParameter, "saveSubResult", saveSubResult);
            return this;
        }

        public Builder setResolveTime(long resolveTime) {
            // resolveTime goes into defaultValue, not into testParameter.
            JsonUtils.putValue(mDefaultValue, "resolveTime", resolveTime);
            return this;
        }

        @Override
        public DnsTest build() {
            return build(DnsTest.class);
        }

    }

}
