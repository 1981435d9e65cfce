/*
 * Receives a test's report result as a JSON string. It is passed to Agent's createTest and
 * createSpeedTest.
 */
package com.calbelix.ndk.agent;

public interface IAgentDataCallback {
	void onReportResult(String json);
}
