/*
 * Configures a video playback test. The Builder writes playback settings such as user agent,
 * buffer time and test duration into the test parameter, and writes expected-result defaults into
 * mDefaultValue. When resources are prepared, it may point the destination at a media file on the
 * first reference host reported by the agent. After args are updated, the built test reads its
 * destination name from the resources array.
 */
package com.calbelix.ndk.test;

import android.text.TextUtils;

import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoTest extends BaseTest {

	public VideoTest(JSONObject args, TestAgent agent) {
		super(args, agent);
	}

	/* destination name is taken from the first resource's destNodeIp */
	@Override
	protected void updateArgs() {
		super.updateArgs();
		// An empty resources array makes p null, so the destination name becomes the empty string.
		JSONObject p = args.optJSONArray("resources").optJSONObject(0);
		mDstName = (p != null) ? p.optString("destNodeIp") : "";
	}
	
	@SuppressWarnings("unchecked")
	public static class Builder extends com.calbelix.ndk.test.BaseTest.Builder<Builder> {

		/**
		 * When true, onResourcesPrepared keeps the destination node as given instead of deriving
		 * one from the agent's references.
		 */
		private boolean isWillNotUseDefaultNodeIp;
		
		public Builder() {
			super("19");
		}

		public Builder(String dstName) {
			super("19", dstName);
		}

		public Builder(JSONObject parameter) {
			super("19", parameter);
		}

		public Builder(TestAgent agent) {
			super("19", agent);
		}

		public Builder(String dstName, TestAgent agent) {
			super("19", dstName, agent);
		}

		public Builder(JSONObject parameter, TestAgent agent) {
			super("19", parameter, agent);
		}

		public Builder setUserAgent(String userAgent) {
			JsonUtils.putValue(mTestParameter, "userAgent", userAgent);
			return this;
		}

		public Builder setBufferTime(long bufferTime) {
			JsonUtils.putValue(mTestParameter, "bufferTime", bufferTime);
			return this;
		}

		/**
		 * This setter only writes the testDuration key of the test parameter and does not touch
		 * mTestDuration.
		 */
		public Builder setTestDuration(long testDuration) {
			JsonUtils.putValue(mTestParameter, "testDuration", testDuration);
			return this;
		}

		/**
		 * Like the other setDefault* methods, this writes to mDefaultValue rather than to the test
		 * parameter.
		 */
		public Builder setDefaultSuccessPercent(int successPercent) {
			JsonUtils.putValue(mDefaultValue, "successPercent", successPercent);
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

		public Builder setDefaultResolvedPercent(int resolvedPercent) {
			JsonUtils.putValue(mDefaultValue, "resolvedPercent", resolvedPercent);
			return this;
		}

		public Builder setDefaultThroughput(long throughput) {
			JsonUtils.putValue(mDefaultValue, "throughput", throughput);
			return this;
		}

		public Builder setDefaultDownloadTime(long downloadTime) {
			JsonUtils.putValue(mDefaultValue, "downloadTime", downloadTime);
			return this;
		}

		public Builder setDefaultBufferTimes(long bufferTimes) {
			JsonUtils.putValue(mDefaultValue, "bufferTimes", bufferTimes);
			return this;
		}

		public Builder setDefaultAvgBufferTime(long avgBufferTime) {
			JsonUtils.putValue(mDefaultValue, "avgBufferTime", avgBufferTime);
			return this;
		}

		public Builder setDefaultFirstBufferTime(long firstBufferTime) {
			JsonUtils.putValue(mDefaultValue, "firstBufferTime", firstBufferTime);
			return this;
		}

		public Builder setDefaultTotalBufferTime(long totalBufferTime) {
			JsonUtils.putValue(mDefaultValue, "totalBufferTime", totalBufferTime);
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

		public Builder setDefaultConnectTime(long connectTime) {
			JsonUtils.putValue(mDefaultValue, "connectTime", connectTime);
			return this;
		}

		public Builder setDefaultResolveTime(long resolveTime) {
			JsonUtils.putValue(mDefaultValue, "resolveTime", resolveTime);
			return this;
		}
		
		public Builder setWillNotUseDefaultNodeIp(boolean isWillNotUseDefaultNodeIp) {
			this.isWillNotUseDefaultNodeIp = isWillNotUseDefaultNodeIp;
			return this;
		}
		
		@Override
		protected void onResourcesPrepared(JSONArray resources) {
			if (isWillNotUseDefaultNodeIp) {
				return;
			}
			
			// The agent is asked for references with argument 0, and only the first entry's hostIp
			// is used. If the list is empty or hostIp is blank, the destination is left unchanged.
			JSONArray result = JsonUtils.parseArray(mTestAgent.getReferences(0));
			if (result.length() > 0) {
				String hostIp = result.optJSONObject(0).optString("hostIp");
				if (!TextUtils.isEmpty(hostIp)) {
					String finalResult = String.format("%s/media/%s", hostIp, "fullscreen-video.mp4");
					if (!finalResult.matches("https?://.*")) {
						finalResult = "http://" + finalResult;
					}
					setDestNodeIp(finalResult);
				}
			}
		}

		@Override
		public VideoTest build() {
			return super.build(VideoTest.class);
		}

	}

}
