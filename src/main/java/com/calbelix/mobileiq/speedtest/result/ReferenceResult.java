/*
 * Holds one reference agent's speed-test outcome: its JSON description, a result Bundle and the
 * Task that ran the test.
 */
package com.calbelix.mobileiq.speedtest.result;

import android.os.Bundle;

import com.calbelix.mobileiq.task.Task;

import org.json.JSONObject;

/**
 * 单参考点的测速结果
 */
public class ReferenceResult {
	private JSONObject json;// 参考点的详细内容
	/**
	 * ReferenceAgentManager reads result_success from this Bundle to split successes from
	 * failures.
	 */
	private Bundle extras;
	private Task agent;// 测速的child agent

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public Bundle getExtras() {
		return extras;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public Task getAgent() {
		return agent;
	}

	public void setAgent(Task agent) {
		this.agent = agent;
	}
}
