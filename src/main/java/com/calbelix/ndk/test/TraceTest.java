/*
 * Configures a trace-style test. The Builder writes hop, packet and timeout settings into the test
 * parameter JSON, writes expected-result values into a separate defaults object, and hands off to
 * the base builder with TraceTest.class. When the built test updates its args, it derives a total
 * timeout from those settings and stores it both in mTestDuration and as testTimeout in the
 * parameter object. replyTimeout is copied from packetTimeout when setTestParameter is called, and
 * again at final-args time if it is still absent.
 */
package com.calbelix.ndk.test;

import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;

import org.json.JSONObject;

public class TraceTest extends BaseTest {

	public TraceTest(JSONObject args, TestAgent agent) {
		super(args, agent);
	}

	@Override
	protected void updateArgs() {
		super.updateArgs();
		JSONObject testParam = args.optJSONObject("parameter").optJSONObject("testParameter");
		if (!(testParam == null)) {
			// The duration is maxHops times the time spent per hop, which is the reply timeout
			// plus packetCount spacing intervals. For example, maxHops 30, replyTimeout 3000,
			// packetCount 3 and spacingTime 100 give 30 × (3000 + 300) = 99000. A missing key
			// reads as 0 through optLong.
			long duration = testParam.optLong("maxHops") * (testParam.optLong("replyTimeout")
					+ testParam.optLong("packetCount") * testParam.optLong("spacingTime"));
			// A zero product, such as when maxHops is absent, leaves mTestDuration and testTimeout
			// as they were instead of setting a zero timeout.
			if (duration != 0) {
				mTestDuration = duration;
				JsonUtils.putValue(args.optJSONObject("parameter"), "testTimeout", duration);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static class Builder extends com.calbelix.ndk.test.BaseTest.Builder<Builder> {

		public Builder() {
			super("10");
		}

		public Builder(String dstName) {
			super("10", dstName);
		}

		public Builder(JSONObject parameter) {
			super("10", parameter);
		}

		public Builder(TestAgent agent) {
			super("10", agent);
		}

		public Builder(String dstName, TestAgent agent) {
			super("10", dstName, agent);
		}

		public Builder(JSONObject parameter, TestAgent agent) {
			super("10", parameter, agent);
		}

		@Override
		protected void onFinalArgsPrepared(JSONObject args) {
			// This fills replyTimeout only when none was supplied, so an explicit setReplyTimeout
			// takes precedence over packetTimeout. If packetTimeout is also absent, optLong stores
			// 0.
			if (mTestParameter != null && !mTestParameter.has("replyTimeout")) {
				JsonUtils.putValue(mTestParameter, "replyTimeout", mTestParameter.optLong("packetTimeout"));
			}
		}

		@Override
		public Builder setTestParameter(JSONObject testParameter) {
			super.setTestParameter(testParameter);
			// Unlike onFinalArgsPrepared, this overwrites any replyTimeout in the passed object
			// with packetTimeout, or 0 if that is absent. A setReplyTimeout call must therefore
			// come after this one to take effect.
			JsonUtils.putValue(mTestParameter, "replyTimeout", mTestParameter.optLong("packetTimeout"));
			return this;
		}

		public Builder setProtocolType(int protocolType) {
			JsonUtils.putValue(mTestParameter, "protocolType", protocolType);
			return this;
		}

		public Builder setPacketCount(int packetCount) {
			JsonUtils.putValue(mTestParameter, "packetCount", packetCount);
			return this;
		}

		public Builder setSpacingTime(long spacingTime) {
			JsonUtils.putValue(mTestParameter, "spacingTime", spacingTime);
			return this;
		}

		public Builder setReplyTimeout(long replyTimeout) {
			JsonUtils.putValue(mTestParameter, "replyTimeout", replyTimeout);
			return this;
		}

		private Builder setPacketTimeout(long packetTimeout) {
			JsonUtils.putValue(mTestParameter, "packetTimeout", packetTimeout);
			return this;
		}

		public Builder setPayloadSize(long payloadSize) {
			JsonUtils.putValue(mTestParameter, "payloadSize", payloadSize);
			return this;
		}

		public Builder setMaxHops(int maxHops) {
			JsonUtils.putValue(mTestParameter, "maxHops", maxHops);
			return this;
		}

		public Builder setTos(int tos) {
			JsonUtils.putValue(mTestParameter, "tos", tos);
			return this;
		}

		public Builder setSimplePath(boolean simplePath) {
			JsonUtils.putValue(mTestParameter, "simplePath", simplePath);
			return this;
		}


		/**
		 * The setDefault* methods write into mDefaultValue, not the test parameter, which keeps
		 * expected-result defaults apart from the settings sent to the test.
		 */
		public Builder setDefaultPathChange(int pathChange) {
			JsonUtils.putValue(mDefaultValue, "pathChange", pathChange);
			return this;
		}

		public Builder setDefaultHopCount(int hopCount) {
			JsonUtils.putValue(mDefaultValue, "hopCount", hopCount);
			return this;
		}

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
		public TraceTest build() {
			return super.build(TraceTest.class);
		}
	}

}
