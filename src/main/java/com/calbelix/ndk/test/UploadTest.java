/*
 * Runs an upload speed test. Creation and cancellation go through the agent's speed-test calls,
 * with the args serialised as a JSON string. The Builder gathers a server config, taken from the
 * speedtest section of a passed config, and a list of reference points. In beforeBuild it copies
 * timing limits from the config into the test parameter and expands the references into upload
 * URLs, each tagged with a payload size. isHighBandwidth chooses between the high and low
 * thread-count and upload-size keys, and the builder's defaults are used when a key is missing.
 */
package com.calbelix.ndk.test;

import com.calbelix.ndk.agent.IAgentDataCallback;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadTest extends BaseTest {

	public UploadTest(JSONObject args, TestAgent agent) {
		super(args, agent);
	}

	@Override
	protected long onCreateTest(JSONObject args, IAgentDataCallback callback) {
		return mTestAgent.createSpeedTest(args.toString(), callback);
	}

	@Override
	protected void onCancelTest(long id) {
		mTestAgent.cancelSpeedTest(id);
	}

	@Override
	public void setBlocked(boolean blocked) {
		throw new RuntimeException("This test don't support block, you have to register an observer!");
	}

	@SuppressWarnings("unchecked")
	public static class Builder extends com.calbelix.ndk.test.BaseTest.Builder<Builder> {
		/**
		 * These are fallbacks used only when the server config lacks the chosen thread-count or
		 * upload-size key. mDefaultSize is multiplied by 1024 in beforeBuild.
		 */
		protected int mDefaultThreadCount = 1;
		protected long mDefaultSize = 50 * 1000;
		protected JSONArray mReferences;
		protected JSONObject mServerConfig;
		protected boolean isHighBandwidth;

		public Builder() {
			super("1001");
		}

		public Builder(TestAgent agent) {
			super("1001", agent);
		}

		public Builder(String dstName) {
			super("1001", dstName);
		}

		public Builder(String dstName, TestAgent agent) {
			super("1001", dstName, agent);
		}

		public Builder(JSONObject parameter) {
			super("1001", parameter);
		}

		public Builder(JSONObject parameter, TestAgent agent) {
			super("1001", parameter, agent);
		}

		@Override
		protected void onTestParameterPrepared(JSONObject testParameter) {
			// Fresh containers are created per prepared parameter. setServerConfig and
			// setReferencePoint clear and refill these objects rather than replacing them.
			mReferences = new JSONArray();
			mServerConfig = new JSONObject();
		}

		public Builder setDefaultThreadCount(int threadCount) {
			mDefaultThreadCount = threadCount;
			return this;
		}

		public Builder setDefaultSize(long size) {
			mDefaultSize = size;
			return this;
		}

		public Builder setServerConfig(JSONObject config) {
			// Clearing first means a null config leaves an empty config, so every later
			// optInt/optLong in beforeBuild falls back to 0 or to the builder defaults.
			JsonUtils.clearKeys(mServerConfig);
			if ((config == null)) {
				Logger.debug("BaseTest.Builder", "You set server config point to null!");
			} else {
				JsonUtils.mergeInto(mServerConfig, config.optJSONObject("speedtest"));
			}
			return this;
		}

		public Builder setHighBandwidth(boolean isHighBandwidth) {
			this.isHighBandwidth = isHighBandwidth;
			return this;
		}

		public Builder setReferencePoint(JSONArray references) {
			// Clearing first means an empty or null array leaves no references, and beforeBuild
			// will then fetch them from the agent.
			JsonUtils.clearArray(mReferences);
			if (JsonUtils.isEmptyArray(references)) {
				Logger.debug("BaseTest.Builder", "You set reference point to null!");
			} else {
				JsonUtils.appendAll(mReferences, references);
			}
			return this;
		}

		@Override
		protected void beforeBuild(JSONObject args, TestAgent agent) {
			// The single continueTimes value is written under both the continueCount and
			// continueTimes keys. Missing config keys become 0.
			JsonUtils.putValue(mTestParameter, "continueCount", mServerConfig.optInt("continueTimes"));
			JsonUtils.putValue(mTestParameter, "continueTimes", mServerConfig.optInt("continueTimes"));
			JsonUtils.putValue(mTestParameter, "jitterThroughput", mServerConfig.optLong("jitterThroughput"));
			JsonUtils.putValue(mTestParameter, "maxTestTime", mServerConfig.optLong("maxTestTime"));
			JsonUtils.putValue(mTestParameter, "minTestTime", mServerConfig.optLong("minTestTime"));
			int threadCount = mServerConfig.optInt(isHighBandwidth ?
					"threadCountHigh" : "threadCountLow", mDefaultThreadCount);
			// For example, with isHighBandwidth false, no uploadSizeLow key and mDefaultSize
			// 50000, payloadSize is 50000 × 1024 = 51200000.
			long payloadSize = mServerConfig.optLong(isHighBandwidth ?
					"uploadSizeHigh" : "uploadSizeLow", mDefaultSize) * 1024L;
			// The agent's references, requested with argument 3, are used only when no references
			// were set explicitly.
			if (JsonUtils.isEmptyArray(mReferences)) {
				setReferencePoint(JsonUtils.parseArray(mTestAgent.getReferences(3)));
			}
			JsonUtils.putValue(mTestParameter, "references",
					handleReferences("%s/uri-for-speed-test-only", threadCount, payloadSize));
		}

		protected JSONArray handleReferences(String formatter, int resourceCount, long payloadSize) {
			JSONArray ret = new JSONArray();
			if (JsonUtils.isEmptyArray(mReferences)) {
				Logger.debug("BaseTest.Builder", "Reference is empty, can't handle it!");
				return ret;
			}
			while (resourceCount > 0) {
				for (int i = 0; i < mReferences.length(); i++) {
					JSONObject attr = JsonUtils.parseObject(
							mReferences.optJSONObject(i).optString("attributes"));
					String hostIp = attr.optString("extra");
					JsonUtils.putValue(mReferences.optJSONObject(i), "hostIp", hostIp);
					String result = String.format(formatter, mReferences.optJSONObject(i).optString("hostIp"));
					if (!result.matches("https?://.*")) {
						result = "http://" + result; // add http:// if url don't contains scheme
					}
					JSONObject next = new JSONObject();
					JsonUtils.putValue(next, "url", result);
					JsonUtils.putValue(next, "payloadSize", payloadSize);
					JsonUtils.appendValue(ret, next);
					// Decrementing inside the inner loop stops a pass partway once enough entries
					// exist. A resourceCount of zero or less skips the outer loop and returns an
					// empty array.
					if (--resourceCount <= 0) {
						break;
					}
				}
			}
			return ret;
		}

		@Override
		public UploadTest build() {
			return super.build(UploadTest.class);
		}

	}

}
