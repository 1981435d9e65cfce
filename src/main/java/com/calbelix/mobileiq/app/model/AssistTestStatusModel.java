/*
 * Keeps the test agent registered while the model runs and turns each agent status into a Bundle
 * for one registered callback. start() and stop() register or shut down the agent;
 * registerCallback subscribes to status notifications. onAgentStatus parses each status and posts
 * it, and handleMessage2 builds the bundle and passes it to callback2.onSuccess with code 8. Task
 * and report sections are added only when their JSON differs from the previous status, so
 * clearData is needed before the next bundle carries them again.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.Controller;
import com.calbelix.mobileiq.app.ModelListener.ResultCallback;
import com.calbelix.mobileiq.app.contract.ModelController;
import com.calbelix.mobileiq.bean.TrafficMonitor;
import com.calbelix.mobileiq.constants.AgentKeys;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.ndk.agent.IAgentStatusCallback;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistTestStatusModel extends BasicModel implements Controller, ModelController, AgentKeys,
                                                                 IAgentStatusCallback {
    private final String logTag = AssistTestStatusModel.class.getSimpleName();
    /**
     * Rebuilt for each status and handed to the callback even when empty, or only partly filled
     * after a JSON error.
     */
    private Bundle resultBundle;
    private ResultCallback callback2;

    /**
     * Last tasks array and global object seen, compared by their string form so that unchanged
     * sections are left out.
     */
    private JSONArray cachedTasks;
    private JSONObject cachedGlobal;

    private TestAgent testAgent;
    /**
     * Reset to 0 whenever a status shows the agent connected.
     */
    private int pollCount;
    private int pollTimeout;
    private long statusNotifyId = -1;

    public AssistTestStatusModel() {
        testAgent = ManagerHolder.requireInstance().getTestAgent();
    }

    @Override
    public void start() {
        // connect the test agent
        getExecutorHandler().sendEmptyMessage(8);
    }

    @Override
    public void stop() {
        // Shuts the agent down, while start() sends message 8, which registers it.
        stopAgent();
    }

    @Override
    public void registerCallback(ResultCallback callback) {
        // Handled as message 12 on the worker thread, which also sets up the status subscription.
        Message.obtain(getExecutorHandler(), 12, callback).sendToTarget();
    }

    @Override
    public void stopStatusUpdates() {
        getExecutorHandler().sendEmptyMessage(13);
    }

    @Override
    public void clearData() {
        // Cleared directly on the calling thread, not through the handler, so the next status
        // reports every section.
        cachedTasks = null;
        cachedGlobal = null;
        resultBundle = null;
    }

    @Override
    public void onStop() {
        stopStatusUpdates();
        super.onStop();
    }

    private void handleAgentStatus(JSONObject data) {
        // A status without needConnect set to true yields an empty bundle, which case 14 still
        // delivers.
        resultBundle = new Bundle();
        try {
            // These getters throw on a missing field; the error is logged and the bundle keeps
            // whatever was added before it.
            JSONObject globalJson = data.getJSONObject("global");
            JSONArray tasksJson = data.getJSONArray("tasks");
            boolean needConnect = globalJson.getBoolean("needConnect");
            if (needConnect) {
                boolean connected =
                    globalJson.optInt("serverConnectStatus") == TestAgent.ConnectStatus.CONNECTED.intVal();
                if (connected) {
                    pollCount = 0;
                    pollTimeout = 0;
                }
                // The title is added for every status with needConnect, using the text resource
                // named connected or connecting.
                putTitle(resultBundle, connected ? "connected" : "connecting");
                putReport(resultBundle, globalJson);
                putTasks(resultBundle, tasksJson);
            }
        } catch (JSONException e) {
            Logger.error(logTag, e.getMessage());
        }
    }

    private void putTasks(Bundle resultBundle, JSONArray tasksJson) {
        // Unchanged tasks leave the bundle without task keys or the update flag.
        if (cachedTasks != null && tasksJson.toString().equals(cachedTasks.toString())) {
            cachedTasks = tasksJson;
            return;
        } else {
            cachedTasks = tasksJson;
        }
        resultBundle.putString("key_agent_tasks", tasksJson.toString());
        resultBundle.putBoolean("key_update_task_status", true);
    }

    private void putReport(Bundle resultBundle, JSONObject globalJson) throws JSONException {
        if (cachedGlobal != null && globalJson.toString().equals(cachedGlobal.toString())) {
            cachedGlobal = globalJson;
            return;
        } else {
            cachedGlobal = globalJson;
        }
        // Dividing by 1000 gives the milliseconds that DateFormat.format expects; any value below
        // 1000 becomes 0, and then no time is shown.
        long lastReportTime = globalJson.getLong("lastReportTime") / 1000;
        if (lastReportTime != 0) {
            resultBundle.putString("key_agent_last_report_time",
                                   DateFormat.format("yyyy-MM-dd kk:mm", lastReportTime).toString());
        }
        resultBundle.putString("key_agent_report_count", globalJson.getString("reportCount"));
        resultBundle.putBoolean("key_update_result_status", true);
    }

    private void putTitle(Bundle resultBundle, String statusString) {
        String userName =
            ManagerHolder.requireInstance().getServerSession().getConfig("agent_nick_name", "");
        resultBundle.putString("key_agent_user_id", userName);

        resultBundle.putString("key_agent_connect_status", ResourceLoader.getString(statusString));
        resultBundle.putString("key_agent_connected_total_time",
                               CommonUtils2.formatHmsSpaced(TrafficMonitor.getElapsedTime()));
        resultBundle.putString("key_agent_connected_upload_traffic",
                               CommonUtils2.formatBytes(TrafficMonitor.getTxBytes()));
        resultBundle.putString("key_agent_connected_download_traffic",
                               CommonUtils2.formatBytes(TrafficMonitor.getRxBytes()));
        resultBundle.putBoolean("key_update_title_status", true);
    }

    private void stopAgent() {
        // The unsubscribe is only posted as message 13, so it runs on a later turn of the worker
        // queue, after this shutdown.
        stopStatusUpdates();
        testAgent.shutdownFromServer();
    }

    private void startAgent() {
        testAgent.register2Server();
    }

    @Override
    protected void handleMessage2(Message msg) {
        switch (msg.what) {
            case 8: // connect the test agent
                startAgent();
                break;
            case 9: // disconnect the test agent
                stopAgent();
                break;
            case 14: // agent status update
                JSONObject data = (JSONObject) msg.obj;
                handleAgentStatus(data);
                if (callback2 != null) {
                    callback2.onSuccess(8, resultBundle);
                }
                break;
            case 12: // register the status callback
                callback2 = (ResultCallback) msg.obj;
                // Each registration replaces the earlier subscription and keeps only the latest id.
                if (statusNotifyId != -1) {
                    testAgent.removeAgentStatusNotify(statusNotifyId);
                }
                statusNotifyId = testAgent.addAgentStatusNotify(this);
                break;
            case 13: // unregister the status callback
                callback2 = null;
                // Removes the current id even when it is -1, then marks none as held.
                testAgent.removeAgentStatusNotify(statusNotifyId);
                statusNotifyId = -1;
                break;
        }
    }

    @Override
    public void onAgentStatus(String jsonString) {
        Handler handler = getExecutorHandler();
        // JSON parsing happens on the agent's calling thread; after onStop the status is dropped.
        if (!isDestroyed() && handler != null) {
            Message.obtain(getExecutorHandler(), 14, JsonUtils.parseObject(jsonString))
                   .sendToTarget();
        }
    }
}
