/*
 * Receives agent status as a JSON string. It is registered through Agent.addAgentStatusNotify.
 */
package com.calbelix.ndk.agent;

public interface IAgentStatusCallback {
	void onAgentStatus(String json);
}
