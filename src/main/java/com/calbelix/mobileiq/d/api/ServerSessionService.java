/*
 * Runs the client's dealings with the measurement server: a chained startup load, session
 * creation, login and logout, result and log reports, file downloads, and choosing the reference
 * agents used for speed tests. Each call builds a request object, wraps it in a task, and hands it
 * to the TaskManager singleton's runTask. Every result reaches the caller through notifyResult,
 * which writes the final success flag into the bundle. Server configs, runtime flags and the
 * session all live in the ServerSessionConfig owned by that same singleton, so all instances share
 * them. The instance keeps only the reference-agent working lists, which loadServerConfig resets
 * before each load.
 */
package com.calbelix.mobileiq.d.api;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.calbelix.common.Releasable;
import com.calbelix.common.SystemManager;
import com.calbelix.common2.NetConstants;
import com.calbelix.mobileiq.aaa.IAAAUserInfoProcessor;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.task.ServerSessionConfig;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.mobileiq.task.TaskManager;
import com.calbelix.mobileiq.speedtest.agent.ReferenceAgentManager;
import com.calbelix.mobileiq.d.api.request.AaaUserInfoByAccountTask;
import com.calbelix.mobileiq.d.api.request.AaaUserInfoTask;
import com.calbelix.mobileiq.d.api.request.ApiRequestBase;
import com.calbelix.mobileiq.d.api.request.ClientItemsRequest;
import com.calbelix.mobileiq.d.api.request.ClientRegisterRequest;
import com.calbelix.mobileiq.d.api.request.ForeignAuthHeaderRequest;
import com.calbelix.mobileiq.d.api.request.ForeignAuthOnlyRequest;
import com.calbelix.mobileiq.d.api.request.ForeignHeaderRequest;
import com.calbelix.mobileiq.d.api.request.IdsRequest;
import com.calbelix.mobileiq.d.api.request.ImageRequest;
import com.calbelix.mobileiq.d.api.request.LoginRequest;
import com.calbelix.mobileiq.d.api.request.NetSpeedTestRequest;
import com.calbelix.mobileiq.d.api.request.NoticeListRequest;
import com.calbelix.mobileiq.d.api.request.PlainUrlRequest;
import com.calbelix.mobileiq.d.api.request.RandomJsonRequest;
import com.calbelix.mobileiq.d.api.request.RegisterTrafficAgentRequest;
import com.calbelix.mobileiq.d.api.request.ReportReferenceRequest;
import com.calbelix.mobileiq.d.api.request.RequiredComponentsRequest;
import com.calbelix.mobileiq.d.api.request.SessionAuthRequest;
import com.calbelix.mobileiq.d.api.request.SessionRandomRequest;
import com.calbelix.mobileiq.d.api.request.StreamDownloadRequest;
import com.calbelix.mobileiq.d.api.request.VideoFrameRequest;
import com.calbelix.mobileiq.d.api.request.WebFeedbackRequest;
import com.calbelix.mobileiq.task2.ExecutableTask;
import com.calbelix.mobileiq.task2.GetFileTask;
import com.calbelix.mobileiq.task2.GetStringTask;
import com.calbelix.mobileiq.task2.PostFormTask;
import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.mobileiq.task2.SyncGetFileTask;
import com.calbelix.mobileiq.speedtest.result.ReferenceResult;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;
import com.calbelix.util.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns no network client of its own: close forwards to the shared TaskManager, and all requests
 * and stored state go through that singleton.
 */
public class ServerSessionService implements Releasable {
    /**
     * Names of sections inside the stored hello and base server configs, read through
     * getServerHello, getServerBaseConfig and isVerifyCodeEnabled; CONFIG_VERIFY_CODE_ENABLED is
     * looked up inside the serverProperties section of the base config.
     */
    public static final String CONFIG_CLIENT = "client";
    public static final String CONFIG_DATA_EXPORT = "dataExport";
    public static final String CONFIG_MOBILE_IQ = "mobileIq";
    public static final String CONFIG_MODULE = "moduleConfig";
    public static final String CONFIG_PRETREATMENT = "pretreatment";
    public static final String CONFIG_REFERENCE_AGENTS = "referenceAgents";
    public static final String CONFIG_SERVER_PROPERTIES = "serverProperties";
    public static final String CONFIG_TEMP_TEST_GROUP = "tempTestGroup";
    public static final String CONFIG_VERIFY_CODE_ENABLED = "verifyCodeEnabled";
    /**
     * Keys for values put into the config store's runtime map. Several methods use the same text
     * as literals (isLoggedIn, logout and handleLoginResult for login status; isServerConnected
     * and loadCloudHello for the connection flag), so renaming a constant alone would split
     * readers from writers.
     */
    public static final String KEY_LOGIN_STATUS = "runtime_config_login_status";
    public static final String KEY_SERVER_CONNECTION = "runtime_config_server_connection";
    public static final String KEY_AAA_INFO = "runtime_config_aaa_info";
    public static final String KEY_CUSTOMIZE_PROPERTY = "runtime_config_customize_property";
    /**
     * Used twice by handleLoginResult: as runtime keys for nickname and device id, and as bundle
     * keys for the values returned to login callers, together with KEY_SESSION and
     * KEY_AGENT_LOGIN_ERROR_CODE.
     */
    public static final String KEY_AGENT_USERNAME = "agent_username";
    public static final String KEY_AGENT_NICK_NAME = "agent_nick_name";
    public static final String KEY_AGENT_WEB_DEVICE_ID = "agent_web_device_id";
    public static final String KEY_SESSION = "runtime_config_session";
    public static final String KEY_AGENT_LOGIN_ERROR_CODE = "agent_login_error_code";
    /**
     * Permission flags set by initPermissions and read through getBoolean: the auto-report flag
     * gates reportClientLog and fetchClientLog, and the base-server flag makes
     * loadDistributedServer skip its request.
     */
    public static final String KEY_AUTO_REPORT_PERMISSION = "permission_auto_report_user_behavior";
    public static final String KEY_USE_BASE_SERVER_PERMISSION = "permission_always_use_base_server";
    /**
     * Match the 0 and 1 passed to setLoadingStatus and tested by loadServerConfig, which use the
     * literals rather than these names.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    private static final String LOG_TAG = "ServerSessionService";
    /**
     * Public and not final, so reassigning it changes which serverProperties entry
     * getInvalidPercent reads.
     */
    public static String WEB_SPEED_INVALID_PERCENT_KEY = "webSpeedInvalidPercent";
    /**
     * The loading flag is kept in the shared config store, not in a field, so every instance using
     * the same TaskManager sees one flag.
     */
    private static final String STATUS_LOADING_KEY = "status_loading_server_config";
    /**
     * Callers that ask for a load while one is running. The list is its own lock; each way a load
     * ends copies and clears it under the lock, then notifies the copies with the same result as
     * the first caller.
     */
    private final List<Task.TaskCallback> pendingCallbacks = new ArrayList();

    private final int defaultState;
    /**
     * Chooses the threadCountHigh or threadCountLow entry of the speedtest config; refreshed from
     * the manager's checkSession before each read.
     */
    private boolean useHighThreads;

    /**
     * Cached "mobileIq" section of the hello config, re-read at every selection so it follows the
     * latest stored hello.
     */
    private JSONObject mobileIqConfig;
    /**
     * Working lists of one selection: agents matching the client's location and operator
     * (newReferenceAgents) are downloaded in parallel and sorted into ok or failed; all others sit
     * in pendingReferenceAgents for the one-at-a-time fallback, whose successes go into
     * usableReferenceAgents. selectReferenceAgents only appends, so the lists grow until
     * loadServerConfig replaces them.
     */
    JSONArray newReferenceAgents;
    JSONArray okReferenceAgents;
    JSONArray failedReferenceAgents;
    JSONArray pendingReferenceAgents;
    JSONArray usableReferenceAgents;
    int retryCount;
    /**
     * Position in pendingReferenceAgents of the agent being tried by the fallback;
     * downloadReferenceByHost advances it on each failure and selectReferenceAgents resets it to
     * 0.
     */
    int pendingIndex;
    /**
     * Created anew by every loadServerConfig, with this service passed in, and used by the load's
     * foreign-hello step to fetch and save reference agents.
     */
    ReferenceAgentManager referenceManager;

    /**
     * Starts every working list empty and both counters at zero; only loadServerConfig replaces
     * the lists again later.
     */
    public ServerSessionService() {
        this.defaultState = 1;
        this.newReferenceAgents = new JSONArray();
        this.okReferenceAgents = new JSONArray();
        this.failedReferenceAgents = new JSONArray();
        this.pendingReferenceAgents = new JSONArray();
        this.usableReferenceAgents = new JSONArray();
        this.retryCount = 0;
        this.pendingIndex = 0;
    }

    /**
     * Without this call getBoolean reads both flags as false, so automatic log reports would be
     * refused; after it the distributed-server lookup runs and reports are sent.
     */
    public void initPermissions() {
        setBoolean(KEY_USE_BASE_SERVER_PERMISSION, false);
        setBoolean(KEY_AUTO_REPORT_PERMISSION, true);
    }

    /**
     * Loads the server config in a fixed order: cloud hello, then distributed server addresses,
     * then foreign hello with reference agent selection, with customize properties fetched
     * alongside. The callback, and any callback queued meanwhile, hears once at the end: false if
     * the cloud or foreign hello fails, true otherwise.
     */
    public void loadServerConfig(final Task.TaskCallback callback) {
        // A load already running absorbs this request: the callback is queued and is answered when
        // the running load ends.
        if (getLoadingStatus() == 1) {
            synchronized (this.pendingCallbacks) {
                this.pendingCallbacks.add(callback);
            }
            Logger.warn(LOG_TAG, "Init action has been started, ignore this request!");
            return;
        }
        this.referenceManager = new ReferenceAgentManager(getRequestManager(), getConfigStore(), this);
        // Fresh lists so agents picked by an earlier load cannot leak into this one through
        // selectReferenceAgents' appends.
        this.newReferenceAgents = new JSONArray();
        this.okReferenceAgents = new JSONArray();
        this.failedReferenceAgents = new JSONArray();
        this.pendingReferenceAgents = new JSONArray();
        this.usableReferenceAgents = new JSONArray();
        // Set before the first request goes out, so callers arriving during the whole chain are
        // queued instead of starting a second chain.
        setLoadingStatus(1);
        // Drops the previous customize properties; loadCustomizeProperties, started later in the
        // chain, fills them in again on success.
        clearCustomizeProperties();
        loadCloudHello(new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                if (resultData.getBoolean("result_success", false)) {
                    // The distributed-server result is ignored: the chain goes on to the foreign
                    // hello either way, and on failure the earlier distributed config, with its
                    // baseServerUrl, stays in use.
                    ServerSessionService.this.loadDistributedServer(new Task.TaskCallback() {
                        @Override
                        public void onTaskComplete(Task tasknew, Bundle resultDatanew) {
                            ServerSessionService.this.loadForeignHello(new Task.TaskCallback() {
                                @Override
                                public void onTaskComplete(final Task taskbest, final Bundle resultDatabest) {
                                    // Stays 0 when the hello has no client or location; together
                                    // with operatorId it is matched against each agent's ids
                                    // during selection.
                                    int locationId = 0;
                                    // A hello that is not a JSON object fails the load like a failed
                                    // request, so the loading flag is reset and the callers are told.
                                    JSONObject helloObj = resultDatabest.getBoolean("result_success", false)
                                            ? JsonUtils.parseObject(resultDatabest.getString("result_content")) : null;
                                    if (helloObj != null) {
                                        // The agent list is read from this hello key and handed,
                                        // with the client's location and operator ids, to the
                                        // reference manager.
                                        JSONArray referenceAgents = helloObj.optJSONArray("referenceApacheAgents");
                                        JSONObject clientObj = helloObj.optJSONObject("client");
                                        int operatorId;
                                        if (clientObj != null) {
                                            // The client's hostIp from the hello becomes the
                                            // account token kept by the system manager.
                                            String ids = clientObj.optString("hostIp");
                                            JSONObject location = clientObj.optJSONObject("location");
                                            locationId = location != null ? location.optInt("id") : 0;
                                            JSONObject operator = clientObj.optJSONObject("operator");
                                            operatorId = operator != null ? operator.optInt("id") : 0;
                                            SystemManager.getInstance().setAccountToken(ids);
                                        } else {
                                            operatorId = 0;
                                        }
                                        try {
                                            // Reference download success only decides the stored
                                            // agents and the reference state flag; the load itself
                                            // counts as successful once the hello parsed.
                                            ServerSessionService.this.referenceManager.loadReferenceAgents(referenceAgents, locationId, operatorId, new Task.TaskCallback() {
                                                @Override
                                                public void onTaskComplete(Task tasksuper, Bundle httpResult) {
                                                    boolean isOk = httpResult.getBoolean("result_success", false);
                                                    Logger.debug("mark downloadRefrenceData", "isOk=" + isOk);
                                                    // "1" marks reference data as ready after the agents
                                                    // were saved; "0" marks that no reference download
                                                    // succeeded.
                                                    if (isOk) {
                                                        ServerSessionService.this.referenceManager.saveReferenceAgents();
                                                        IManager.ManagerHolder.requireInstance().setReferenceState("1");
                                                    } else {
                                                        IManager.ManagerHolder.requireInstance().setReferenceState("0");
                                                    }
                                                    // Cleared before any callback runs, so a callback
                                                    // may start a fresh load instead of being queued
                                                    // behind this one.
                                                    ServerSessionService.this.setLoadingStatus(0);
                                                    // The first caller gets the foreign hello's task and
                                                    // bundle with success true, whatever the reference
                                                    // download did.
                                                    ServerSessionService.this.notifyResult(taskbest, true, resultDatabest, callback);
                                                    List<Task.TaskCallback> pendings;
                                                    // The copy is taken and the list cleared under the
                                                    // lock; notifying from the copy keeps callbacks that
                                                    // queue new requests from touching the list being
                                                    // walked.
                                                    synchronized (ServerSessionService.this.pendingCallbacks) {
                                                        pendings = new ArrayList(ServerSessionService.this.pendingCallbacks);
                                                        ServerSessionService.this.pendingCallbacks.clear();
                                                    }
                                                    for (Task.TaskCallback one : pendings) {
                                                        ServerSessionService.this.notifyResult(taskbest, true, resultDatabest, one);
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Unless the callback above already ended the load, it
                                            // ends as when no reference data downloaded.
                                            if (ServerSessionService.this.getLoadingStatus() == 1) {
                                                IManager.ManagerHolder.requireInstance().setReferenceState("0");
                                                ServerSessionService.this.setLoadingStatus(0);
                                                ServerSessionService.this.notifyResult(taskbest, true, resultDatabest, callback);
                                                List<Task.TaskCallback> pendings;
                                                synchronized (ServerSessionService.this.pendingCallbacks) {
                                                    pendings = new ArrayList(ServerSessionService.this.pendingCallbacks);
                                                    ServerSessionService.this.pendingCallbacks.clear();
                                                }
                                                for (Task.TaskCallback one : pendings) {
                                                    ServerSessionService.this.notifyResult(taskbest, true, resultDatabest, one);
                                                }
                                            }
                                        }
                                        // Runs right after the reference download was started, not
                                        // after it ends. A broadbands.isValidThreshold value, or
                                        // 0.9 when the key is absent, becomes the throughput rate;
                                        // with no moduleConfig or broadbands the rate is left as
                                        // it was.
                                        JSONObject moduleObj = helloObj.optJSONObject("moduleConfig");
                                        if (moduleObj != null) {
                                            JSONObject broadbandsObj = moduleObj.optJSONObject("broadbands");
                                            if (broadbandsObj != null) {
                                                double isValidThreshold = broadbandsObj.optDouble("isValidThreshold", 0.9d);
                                                SystemManager.getInstance().setThroughputRate(isValidThreshold);
                                                return;
                                            }
                                            return;
                                        }
                                        return;
                                    }
                                    // Reached when the foreign hello failed or did not parse: the
                                    // load ends with false and a fresh bundle for the first caller
                                    // and every queued one.
                                    ServerSessionService.this.setLoadingStatus(0);
                                    ServerSessionService.this.notifyResult(taskbest, false, null, callback);
                                    List<Task.TaskCallback> pendings = null;
                                    synchronized (ServerSessionService.this.pendingCallbacks) {
                                        pendings = new ArrayList(ServerSessionService.this.pendingCallbacks);
                                        ServerSessionService.this.pendingCallbacks.clear();
                                    }
                                    for (Task.TaskCallback one : pendings) {
                                        ServerSessionService.this.notifyResult(taskbest, false, null, one);
                                    }
                                }
                            });
                            // Started as soon as the foreign hello request is out, so both
                            // requests run side by side; its null callback means its outcome never
                            // reaches the load's callers.
                            ServerSessionService.this.loadCustomizeProperties(null);
                        }
                    });
                    return;
                }
                // A failed cloud hello ends the load at once; no distributed or foreign request is
                // made.
                ServerSessionService.this.setLoadingStatus(0);
                ServerSessionService.this.notifyResult(task, false, null, callback);
                List<Task.TaskCallback> pendings = null;
                synchronized (ServerSessionService.this.pendingCallbacks) {
                    pendings = new ArrayList(ServerSessionService.this.pendingCallbacks);
                    ServerSessionService.this.pendingCallbacks.clear();
                }
                for (Task.TaskCallback one : pendings) {
                    ServerSessionService.this.notifyResult(task, false, null, one);
                }
            }
        });
    }

    protected void clearCustomizeProperties() {
        // A null value makes later reads of these properties fall back to the reader's default
        // until loadCustomizeProperties stores a new map.
        setConfig("server_customize_properties", (Object) null);
    }

    /**
     * Reads serverProperties.verifyCodeEnabled from the base config that loadCloudHello stores; a
     * missing config, section or key all give false.
     */
    public boolean isVerifyCodeEnabled() {
        JSONObject config = getConfigStore().getServerConfig("server_config_base");
        if (config == null) {
            return false;
        }
        JSONObject props = config.optJSONObject("serverProperties");
        return props != null && props.optBoolean(CONFIG_VERIFY_CODE_ENABLED, false);
    }

    public boolean isLoggedIn() {
        return getConfigStore().getRuntimeValueOrDefault("runtime_config_login_status", false).booleanValue();
    }

    public boolean isServerConnected() {
        return getConfigStore().getRuntimeValueOrDefault("runtime_config_server_connection", false).booleanValue();
    }

    /**
     * Stores the flag as a Boolean runtime value; getBoolean reads it back with false as the
     * default.
     */
    public void setBoolean(String key, boolean isLogin) {
        getConfigStore().putRuntimeValue(key, Boolean.valueOf(isLogin));
    }

    public boolean getBoolean(String key) {
        return getConfigStore().getRuntimeValueOrDefault(key, false).booleanValue();
    }

    public void removeConfig(String key) {
        getConfigStore().setBaseUrl(key);
    }

    public String getForeignServerHelloUrl() {
        return getUrl("url_foreign_server_hello");
    }

    /**
     * Looks the key up in the distribute values, which hold the merged properties stored by
     * loadDistributedServer.
     */
    public String getString(String key) {
        return getConfigStore().getDistributeValue(key);
    }

    /**
     * Generic runtime lookup; the cast to T is not checked, so a stored value of another type
     * fails only where the caller uses it.
     */
    public <T> T getConfig(String key, T defaultValue) {
        return getConfigStore().getRuntimeValueOrDefault(key, defaultValue);
    }

    public void setConfig(String key, Object value) {
        getConfigStore().putRuntimeValue(key, value);
    }

    /**
     * Holds whatever the last AAA lookup stored, including null after a failed lookup.
     */
    public JSONObject getAaaInfo() {
        return (JSONObject) getConfig(KEY_AAA_INFO, (Object) null);
    }

    public void setAaaInfo(JSONObject aaaInfo) {
        setConfig(KEY_AAA_INFO, aaaInfo);
    }

    /**
     * The session id kept in the config store, as set by createServerSession and cleared by
     * logout.
     */
    public String getToken() {
        return getConfigStore().getSession();
    }

    /**
     * The key's value from the hello's serverProperties, or 0 when the hello, the section or the
     * key is missing.
     */
    public int getInvalidPercent() {
        JSONObject serverProperties = getServerHello("serverProperties");
        return serverProperties.optInt(WEB_SPEED_INVALID_PERCENT_KEY, 0);
    }

    /**
     * Never returns null: a missing hello config or section gives a new, unstored empty object.
     */
    public JSONObject getServerHello(String key) {
        return getNestedConfig("server_config_hello", key);
    }

    /**
     * Same as getServerHello but reads the base config stored by loadCloudHello.
     */
    public JSONObject getServerBaseConfig(String key) {
        return getNestedConfig("server_config_base", key);
    }

    /**
     * When nothing is stored yet, a null config is put and the lookup repeated; the result is
     * returned as is, the assert being the only check on it.
     */
    public JSONObject getDistributeConfig() {
        JSONObject config = getConfigStore().getServerConfig("server_config_distribute");
        if (config == null) {
            getConfigStore().putServerConfig("server_config_distribute", null);
            config = getConfigStore().getServerConfig("server_config_distribute");
            assert config != null;
        }
        return config;
    }

    /**
     * For example getNestedConfig("server_config_hello", "client") with no hello stored returns a
     * new empty object, so callers can call opt methods on the result without a null check.
     */
    private JSONObject getNestedConfig(String type, String key) {
        JSONObject config = getConfigStore().getServerConfig(type);
        if (config == null) {
            return new JSONObject();
        }
        JSONObject nestedConfig = config.optJSONObject(key);
        return nestedConfig == null ? new JSONObject() : nestedConfig;
    }

    /**
     * Wraps the hello's referenceAgents array in a new object under the same key; with no stored
     * hello the object is empty.
     */
    public JSONObject getReferenceAgentsConfig() {
        JSONObject result = new JSONObject();
        JSONObject tempObject = getConfigStore().getServerConfig("server_config_hello");
        if (tempObject != null) {
            JsonUtils.putValue(result, CONFIG_REFERENCE_AGENTS, tempObject.optJSONArray(CONFIG_REFERENCE_AGENTS));
        }
        return result;
    }

    /**
     * Posts the logout with the current session, then clears the session and login status whatever
     * the server answered; the callback still gets the server's own success flag.
     */
    public void logout(final Task.TaskCallback callback) {
        String logoutUrl = getUrl("url_user_logout");
        SessionRandomRequest baseRequest = new SessionRandomRequest(logoutUrl, getConfigStore().getSession());
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                // Cleared on both success and failure, so the client is logged out locally even
                // when the request fails.
                ServerSessionService.this.getConfigStore().setSession("");
                ServerSessionService.this.getConfigStore().putRuntimeValue("runtime_config_login_status", false);
                ServerSessionService.this.notifyResult(task, isSuccess, resultData, callback);
            }
        });
    }

    /**
     * Runs the AAA user-info task and stores the formatted info under KEY_AAA_INFO; a failed
     * request stores null, dropping any earlier info.
     */
    public void loadAaaInfo(final Task.TaskCallback callback) {
        AaaUserInfoTask call = new AaaUserInfoTask();
        ExecutableTask baseRequest = new ExecutableTask(call);
        getRequestManager().runTask(baseRequest, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                JSONObject infoObject = null;
                if (isSuccess) {
                    String httpResult = resultData.getString("result_content");
                    infoObject = IAAAUserInfoProcessor.Stub.asInterface().formatUserInfo(httpResult);
                }
                ServerSessionService.this.setConfig(KEY_AAA_INFO, infoObject);
                JSONObject dataObject = new JSONObject();
                IAAAUserInfoProcessor.Stub.asInterface().fillAAAInfoTo(dataObject, (JSONObject) IManager.ManagerHolder.requireInstance().getServerSession().getConfig(KEY_AAA_INFO, (Object) null));
                Log.d("hy", "setConfig");
                ServerSessionService.this.notifyResult(task, isSuccess, resultData, callback);
            }
        });
    }

    // Appends a timestamped entry to AAALog/log.txt on external storage.
    private void writeLog(String message) {
        // Formats the current time to the second, such as the pattern's fields for year down to
        // seconds, with a fixed locale so digits do not depend on the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "AAALog/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String filePath = dirPath + "/log.txt";
        File logFile = new File(filePath);
        if (!dir.exists()) {
            try {
                dir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String content = time + "\n" + message + "\r";
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.write(content);
            writer.write("\r\n");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadAaaInfo but looks the user up by the given account name, and stores null on
     * failure in the same way.
     */
    public void loadAaaInfoByAccount(String username, final Task.TaskCallback callback) {
        AaaUserInfoByAccountTask call = new AaaUserInfoByAccountTask(username);
        ExecutableTask baseRequest = new ExecutableTask(call);
        getRequestManager().runTask(baseRequest, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                JSONObject infoObject = null;
                if (isSuccess) {
                    String httpResult = resultData.getString("result_content");
                    infoObject = IAAAUserInfoProcessor.Stub.asInterface().formatUserInfo(httpResult);
                }
                ServerSessionService.this.setConfig(KEY_AAA_INFO, infoObject);
                ServerSessionService.this.notifyResult(task, isSuccess, resultData, callback);
            }
        });
    }

    public void downloadReferences(JSONArray referenceAgents, Task.TasksCallback callback) {
        List<Task> tasklist = new ArrayList<>();
        for (int i = 0; i < referenceAgents.length(); i++) {
            String url = referenceAgents.optJSONObject(i).optString("hostIp");
            String refernceDataUrl = referenceAgents.optJSONObject(i).optString("protocol") + "://" + url + "/speed/10.data";
            Logger.debug("downloadRefrenceData", "url=" + refernceDataUrl);
            StreamDownloadRequest baseRequest = new StreamDownloadRequest(refernceDataUrl);
            Task task = new SyncGetFileTask(baseRequest);
            tasklist.add(task);
        }
        getRequestManager().setReferenceExecutor(Executors.newFixedThreadPool(referenceAgents.length()));
        getRequestManager().runTasks(tasklist, callback, referenceAgents);
    }

    /**
     * The one-at-a-time fallback over pendingReferenceAgents. The host must be that of the agent
     * at pendingIndex, because success records that entry, not the host string. With pending
     * agents A, B, C and index 0: A fails, the index becomes 1 and B is tried; if B succeeds, B
     * joins usableReferenceAgents and the callback gets true.
     */
    public void downloadReferenceByHost(String url, final Task.TaskCallback callback) {
        // Always plain http, unlike downloadReferences, which takes the protocol from each agent.
        String refernceDataUrl = "http://" + url + "/speed/10.data";
        Logger.debug("downloadRefrenceData", "downloadRefrenceData url=" + refernceDataUrl);
        ImageRequest request = new ImageRequest(refernceDataUrl, getConfigStore().getSession());
        GetFileTask task = new GetFileTask(request);
        getRequestManager().runTask(task, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task2, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                if (isSuccess) {
                    Logger.debug("downloadRefrenceData", "downloadProvinceRefrenceData下载成功，可用参考点");
                    ServerSessionService.this.usableReferenceAgents.put(ServerSessionService.this.pendingReferenceAgents.optJSONObject(ServerSessionService.this.pendingIndex));
                    ServerSessionService.this.notifyResult(task2, isSuccess, resultData, callback);
                    return;
                }
                // On failure the next agent is tried with the same callback, so the caller hears
                // only once: at the first success or after the last agent fails.
                ServerSessionService.this.pendingIndex++;
                if (ServerSessionService.this.pendingIndex >= ServerSessionService.this.pendingReferenceAgents.length()) {
                    ServerSessionService.this.notifyResult(task2, false, resultData, callback);
                } else {
                    String url2 = ServerSessionService.this.pendingReferenceAgents.optJSONObject(ServerSessionService.this.pendingIndex).optString("hostIp");
                    ServerSessionService.this.downloadReferenceByHost(url2, callback);
                }
                Logger.debug("downloadRefrenceData", "downloadProvinceRefrenceData下载失败，不可用参考点");
            }
        });
    }

    /**
     * Posts to the foreign hello endpoint and stores the returned content as the hello config even
     * when the request failed, so a failed call replaces the stored hello with whatever content
     * the bundle held.
     */
    public void loadForeignHello(final Task.TaskCallback callback) {
        String loadHelloUrl = getUrl("url_foreign_server_hello");
        RequiredComponentsRequest baseRequest = new RequiredComponentsRequest(loadHelloUrl);
        Logger.debug("foreignauth", "url=" + loadHelloUrl);
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                ServerSessionService.this.getConfigStore().putServerConfig("server_config_hello", resultData.getString("result_content"));
                if (!isSuccess) {
                    Logger.info(ServerSessionService.LOG_TAG, "Load hello config failed!");
                }
                ServerSessionService.this.notifyResult(task, isSuccess, resultData, callback);
            }
        });
    }

    /**
     * Posts the failed-agent data and hands the raw task result to the caller's callback.
     */
    public void reportFailedReference(JSONObject data, Task.TaskCallback callback) {
        String serverUrl = getUrl("url_report_faild_reference");
        Logger.debug("downloadRefrenceData", "reportFaildReference url" + serverUrl);
        ReportReferenceRequest baseRequest = new ReportReferenceRequest(serverUrl, data);
        Logger.debug("foreignauth", "url=" + serverUrl);
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, callback);
    }

    /**
     * Fetches the reference list; on success the parsed body, which may be null if it does not
     * parse, goes to handleReferenceResponse, and on failure the callback gets false.
     */
    public void loadForeignReference(final Task.TaskCallback callback) {
        String referenceUrl = getUrl("url_foreign_server_reference");
        ForeignHeaderRequest baseRequest = new ForeignHeaderRequest(referenceUrl);
        GetStringTask task = new GetStringTask(baseRequest);
        getRequestManager().runTask(task, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task2, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                if (isSuccess) {
                    String httpResult = resultData.getString("result_content");
                    JSONObject resultObj = JsonUtils.parseObject(httpResult);
                    Logger.debug("getReference", "result=" + httpResult);
                    ServerSessionService.this.handleReferenceResponse(resultObj, resultData, task2, callback);
                    return;
                }
                ServerSessionService.this.notifyResult(task2, false, resultData, callback);
            }
        });
    }

    /**
     * Fetches speed-test rows for an operator and task id; on success the callback gets the raw
     * response bundle and reads result_content itself.
     */
    public void loadDataRows(String operatorInfo, String taskId, final Task.TaskCallback callback) {
        NetSpeedTestRequest apiRequestBase = new NetSpeedTestRequest(operatorInfo, taskId);
        GetStringTask task = new GetStringTask(apiRequestBase);
        getRequestManager().runTask(task, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task2, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                if (isSuccess) {
                    String httpResult = resultData.getString("result_content");
                    JSONObject result = JsonUtils.parseObject(httpResult);
                    JSONObject dataObj = result.optJSONObject("data");
                    JSONArray dataJsonArray = dataObj.optJSONArray("rows");
                    ServerSessionService.this.notifyResult(task2, true, resultData, callback);
                    return;
                }
                ServerSessionService.this.notifyResult(task2, isSuccess, resultData, callback);
            }
        });
    }

    /**
     * Splits the agents by whether their location and operator ids equal the client's. Matches are
     * downloaded in parallel; if none exist or none succeed, the others are tried one at a time
     * through downloadNextReference. A null or empty list fails at once.
     */
    public void selectReferenceAgents(JSONArray referenceAgents, final int mLocationID, final int mOperatorID, final Task.TaskCallback callback) {
        if (referenceAgents == null || referenceAgents.length() == 0) {
            notifyResult(null, false, null, callback);
            return;
        }
        this.mobileIqConfig = getServerHello("mobileIq");
        this.useHighThreads = IManager.ManagerHolder.requireInstance().checkSession();
        String thread = this.useHighThreads ? "threadCountHigh" : "threadCountLow";
        JSONObject speedtestObj = this.mobileIqConfig.optJSONObject("speedtest");
        int threadCount = speedtestObj != null ? speedtestObj.optInt(thread, 1) : 1;
        Logger.debug("loadHello", "mLocationID=" + mLocationID + " ,mOperatorID=" + mOperatorID + " ," + referenceAgents.length());
        int i = 0;
        while (i < referenceAgents.length()) {
            JSONObject refObject = referenceAgents.optJSONObject(i);
            int locationId = 0;
            int operatorId = 0;
            try {
                // get throws when a key is missing, so an agent without a location leaves both ids
                // 0 and matches only a client whose ids are 0 too. An id may be an object with an
                // id field or a plain number: {"location":{"id":5},"operator":3} gives location 5
                // and operator 3.
                Object locationobj = refObject.get("location");
                Object operatorobj = refObject.get("operator");
                if (locationobj != null) {
                    if (locationobj instanceof JSONObject) {
                        JSONObject locationObj = refObject.optJSONObject("location");
                        locationId = locationObj.optInt("id", 0);
                        Logger.debug("locationObj", locationObj.toString());
                    } else {
                        locationId = refObject.optInt("location");
                        Logger.debug("locationObj locationId=", "" + locationId);
                    }
                }
                if (operatorobj != null) {
                    if (operatorobj instanceof JSONObject) {
                        JSONObject operatorObj = refObject.optJSONObject("operator");
                        operatorId = operatorObj.optInt("id", 0);
                    } else {
                        operatorId = refObject.optInt("operator");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mLocationID == locationId && mOperatorID == operatorId) {
                // Appended to the instance lists, which keep entries from earlier calls until
                // loadServerConfig resets them.
                JsonUtils.appendValue(this.newReferenceAgents, refObject);
            } else {
                JsonUtils.appendValue(this.pendingReferenceAgents, refObject);
            }
            i++;
        }
        // The fallback starts from the first pending agent on every selection.
        this.pendingIndex = 0;
        if (this.newReferenceAgents.length() != 0) {
            downloadReferences(this.newReferenceAgents, new Task.TasksCallback() {
                @Override
                public void onTasksComplete(List<ReferenceResult> results) {
                    // No results at all counts as every parallel download failing.
                    if (results.size() == 0) {
                        ServerSessionService.this.downloadNextReference(callback);
                    } else {
                        Logger.debug("downloadRefrenceData", "taskList.size() =" + results.size());
                        for (ReferenceResult result : results) {
                            if (result != null) {
                                Bundle b = result.getExtras();
                                // Missing or empty extras are treated as a failed download, so
                                // such agents end up in failedReferenceAgents.
                                if (b == null || b.isEmpty()) {
                                    b = new Bundle();
                                    b.putBoolean("result_success", false);
                                }
                                boolean issuccess = b.getBoolean("result_success", false);
                                if (issuccess) {
                                    ServerSessionService.this.okReferenceAgents.put(result.getJson());
                                } else {
                                    ServerSessionService.this.failedReferenceAgents.put(result.getJson());
                                }
                                Logger.debug("downloadRefrenceData", "TaskBean=" + result.getJson() + " b=" + b.toString());
                            }
                        }
                        // One good agent is enough for success. The first result's agent is passed
                        // as the task, and the bundle is new, with only the success flag in it.
                        if (ServerSessionService.this.okReferenceAgents.length() != 0) {
                            ServerSessionService.this.notifyResult(results.get(0).getAgent(), true, null, callback);
                        } else {
                            ServerSessionService.this.downloadNextReference(callback);
                        }
                    }
                    // Runs whatever the outcome, whenever any parallel download failed. Hosts are
                    // joined with a trailing comma, so failed agents "a:1" and "b:2" give
                    // "a:1,b:2,". The account comes from the stored AAA info, or is empty when
                    // there is none, and the report's own result is only logged.
                    if (ServerSessionService.this.failedReferenceAgents.length() != 0) {
                        JSONObject data = new JSONObject();
                        StringBuffer failReferenceIps = new StringBuffer();
                        for (int j = 0; j < ServerSessionService.this.failedReferenceAgents.length(); j++) {
                            String ips = ServerSessionService.this.failedReferenceAgents.optJSONObject(j).optString("hostIp");
                            failReferenceIps.append(ips + ",");
                        }
                        try {
                            data.put("referIps", failReferenceIps.toString());
                            JSONObject aaaInfo = (JSONObject) IManager.ManagerHolder.requireInstance().getServerSession().getConfig(KEY_AAA_INFO, (Object) null);
                            String account = "";
                            if (aaaInfo != null) {
                                account = aaaInfo.optString("account");
                                aaaInfo.optString("framedip");
                            }
                            data.put("account", account);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        ServerSessionService.this.reportFailedReference(data, new Task.TaskCallback() {
                            @Override
                            public void onTaskComplete(Task task, Bundle httpResult) {
                                boolean issuccess2 = httpResult.getBoolean("result_success", false);
                                if (issuccess2) {
                                    Logger.debug("downloadRefrenceData", "上报错误结果成功");
                                } else {
                                    Logger.debug("downloadRefrenceData", "上报错误结果失败");
                                }
                                Logger.debug("downloadRefrenceData", "上报错误结果 data " + httpResult.toString());
                            }
                        });
                    }
                }
            });
        } else {
            // No matching agent was found, so the fallback list is tried straight away.
            downloadNextReference(callback);
        }
        Logger.debug("loadHello", "newReferenceAgents length=" + this.newReferenceAgents.length());
    }

    /**
     * Starts the sequential fallback at pendingIndex. If there is no pending agent at that index,
     * it reports failure to callback.
     */
    public void downloadNextReference(final Task.TaskCallback callback) {
        // Only the first host is started here; downloadReferenceByHost moves through the rest
        // itself, and this wrapper passes its final success or failure on unchanged.
        JSONObject pendObj = this.pendingReferenceAgents.optJSONObject(this.pendingIndex);
        if (pendObj != null) {
            String refhost = pendObj.optString("hostIp");
            downloadReferenceByHost(refhost, new Task.TaskCallback() {
                @Override
                public void onTaskComplete(Task task, Bundle data) {
                    Logger.debug("downloadRefrenceData", "downloadProvinceRefrenceData callback data" + data.toString());
                    boolean isSuccess = data.getBoolean("result_success", false);
                    ServerSessionService.this.notifyResult(task, isSuccess, data, callback);
                }
            });
        } else {
            notifyResult(null, false, null, callback);
        }
    }

    /**
     * Handles two response formats, chosen by whether the reference URL contains "type=2". In that
     * format, agents come from referenceAgents and are expanded to the configured thread count;
     * otherwise they come from rows. Either way the list is stored as referenceAgents in the hello
     * config.
     */
    public void handleReferenceResponse(JSONObject result, Bundle resultData, Task task, Task.TaskCallback callback) {
        String referUrl = getUrl("url_foreign_server_reference");
        if (referUrl.contains("type=2")) {
            JSONObject serverConfig = getConfigStore().getServerConfig("server_config_hello");
            // A missing errorCode reads as 1 and fails the check. When the check fails, the stored
            // hello is written back unchanged and success is still taken from the request's own
            // flag.
            if (result != null && result.optInt("errorCode", 1) == 0 && result.optJSONArray("referenceAgents").length() != 0) {
                JSONArray dataJsonArray2 = result.optJSONArray(CONFIG_REFERENCE_AGENTS);
                JSONArray newjson = new JSONArray();
                if (dataJsonArray2 != null) {
                    int length = dataJsonArray2.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject referenceAgent = dataJsonArray2.optJSONObject(i);
                        // Agents without a disabled field, or with disabled 0, are kept: {} and
                        // {"disabled":0} stay, {"disabled":1} is dropped.
                        if (referenceAgent != null && (!referenceAgent.has("disabled") || referenceAgent.optInt("disabled", -1) == 0)) {
                            JsonUtils.appendValue(newjson, referenceAgent);
                        }
                    }
                }
                this.mobileIqConfig = getServerHello("mobileIq");
                this.useHighThreads = IManager.ManagerHolder.requireInstance().checkSession();
                JSONObject speedtestObj = this.mobileIqConfig.optJSONObject("speedtest");
                String thread = this.useHighThreads ? "threadCountHigh" : "threadCountLow";
                // Defaults to 1 when the speedtest section is missing or lacks the chosen key.
                int threadCount = speedtestObj != null ? speedtestObj.optInt(thread, 1) : 1;
                JSONArray json = new JSONArray();
                // An empty list after filtering is not caught by the length check above. It gives
                // highSize -1, so nothing is repeated or padded and the stored list becomes empty.
                int highSize = newjson.length() == 0 ? -1 : threadCount % newjson.length();
                // With more threads than agents, the whole list is repeated threadCount / n times:
                // 5 threads and 2 agents give 2 rounds, 4 entries, and the padding below adds the
                // fifth.
                if (threadCount > newjson.length() && highSize >= 0) {
                    int times = threadCount / newjson.length();
                    for (int i2 = 0; i2 < times; i2++) {
                        for (int j = 0; j < newjson.length(); j++) {
                            JsonUtils.appendValue(json, newjson.optJSONObject(j));
                        }
                    }
                }
                // With fewer threads than agents, threadCount agents are picked at random: 2
                // threads and 5 agents give 2 picks. JSONArray.remove exists only from API 19, so
                // only there is each pick taken out and never chosen again.
                if (threadCount < newjson.length()) {
                    int randomCount = newjson.length();
                    Random rad = new Random();
                    int i3 = threadCount;
                    while (i3 > 0) {
                        int index = rad.nextInt(newjson.length());
                        JsonUtils.appendValue(json, newjson.optJSONObject(index));
                        if (Build.VERSION.SDK_INT >= 19) {
                            newjson.remove(index);
                        }
                        i3--;
                    }
                } else if (json.length() == 0) {
                    for (int i4 = 0; i4 < newjson.length(); i4++) {
                        JsonUtils.appendValue(json, newjson.optJSONObject(i4));
                    }
                }
                // Pads the list up to threadCount by repeating random entries that are already in
                // it. Afterwards a non-empty list holds at least threadCount entries.
                if (threadCount > json.length() && json.length() != 0) {
                    int remainingCount = threadCount - json.length();
                    for (int i5 = 0; i5 < remainingCount; i5++) {
                        Random rad2 = new Random();
                        JsonUtils.appendValue(json, json.optJSONObject(rad2.nextInt(json.length())));
                    }
                }
                // Shuffled so the copies of one agent are spread through the list and not grouped.
                JSONArray randowJson = CommonUtils2.shuffleJsonArray(json);
                StringBuffer destIps = new StringBuffer();
                StringBuffer destName = new StringBuffer();
                for (int j2 = 0; j2 < randowJson.length(); j2++) {
                    JSONObject jsonObj = randowJson.optJSONObject(j2);
                    if (jsonObj != null) {
                        // Only the part of hostIp before the first colon goes into the IP list:
                        // "host:8080" gives "host".
                        String inReferenceAgent = jsonObj.optString("hostIp", "0");
                        String referenceAgentip = inReferenceAgent.substring(0, inReferenceAgent.indexOf(":"));
                        String agentName = jsonObj.optString("name", "0");
                        // The last entry gets no separator, so two agents give "h1,h2" and
                        // "n1,n2".
                        if (j2 == randowJson.length() - 1) {
                            destIps.append(referenceAgentip);
                            destName.append(agentName);
                        } else {
                            destIps.append(referenceAgentip + ",");
                            destName.append(agentName + ",");
                        }
                    }
                }
                // The manager receives the chosen hosts and names in the same shuffled order as
                // the stored list.
                IManager.ManagerHolder.requireInstance().setDestIps(destIps.toString());
                IManager.ManagerHolder.requireInstance().setDestNames(destName.toString());
                JsonUtils.putValue(serverConfig, CONFIG_REFERENCE_AGENTS, randowJson);
            }
            // The bundle's content is replaced with the stored hello config, so the callback sees
            // that config, or "{}" when none is stored, rather than the raw reference response.
            String referenceStr = serverConfig == null ? "{}" : serverConfig.toString();
            resultData.putString("result_content", referenceStr);
            getConfigStore().putServerConfig("server_config_hello", referenceStr);
            notifyResult(task, resultData.getBoolean("result_success", false), resultData, callback);
            return;
        }
        if (result != null) {
            // Unlike the type=2 format, only rows with disabled exactly 0 are kept; a row without
            // the field reads as -1 and is dropped.
            JSONArray dataJsonArray = result.optJSONArray("rows");
            JSONArray referencearray = new JSONArray();
            int length2 = dataJsonArray == null ? 0 : dataJsonArray.length();
            for (int i6 = 0; i6 < length2; i6++) {
                JSONObject refobj = dataJsonArray.optJSONObject(i6);
                if (refobj != null && refobj.optInt("disabled", -1) == 0) {
                    JsonUtils.appendValue(referencearray, refobj);
                }
            }
            // A missing hello config is replaced by a new object holding only the filtered agents.
            JSONObject serverConfig2 = getConfigStore().getServerConfig("server_config_hello");
            if (serverConfig2 == null) {
                serverConfig2 = new JSONObject();
            }
            JsonUtils.putValue(serverConfig2, CONFIG_REFERENCE_AGENTS, referencearray);
            String refresult = serverConfig2.toString();
            getConfigStore().putServerConfig("server_config_hello", refresult);
            notifyResult(task, true, resultData, callback);
            return;
        }
        // An unparseable response fails, and the stored hello config is left untouched.
        notifyResult(task, false, resultData, callback);
    }

    /**
     * Expands the given agents to the configured thread count, shuffles them, sends hosts and
     * names to the manager and stores the list in the hello config, like the type=2 branch of
     * handleReferenceResponse but without dropping disabled agents. A null list writes the stored
     * config back unchanged.
     */
    public void updateReferenceAgents(JSONArray referenceAgents) {
        String referenceStr;
        JSONObject serverConfig = getConfigStore().getServerConfig("server_config_hello");
        if (serverConfig == null) {
            serverConfig = new JSONObject();
        }
        JSONArray newjson = new JSONArray();
        if (referenceAgents != null) {
            int length = referenceAgents.length();
            for (int i = 0; i < length; i++) {
                JSONObject referenceAgent = referenceAgents.optJSONObject(i);
                if (referenceAgent.has("disabled") && referenceAgent != null) {
                    referenceAgent.optInt("disabled", -1);
                }
                JsonUtils.appendValue(newjson, referenceAgent);
            }
            this.mobileIqConfig = getServerHello("mobileIq");
            this.useHighThreads = IManager.ManagerHolder.requireInstance().checkSession();
            String thread = this.useHighThreads ? "threadCountHigh" : "threadCountLow";
            // Falls back to 5 when the speedtest section is missing, but to 1 when only the chosen
            // key is missing.
            int threadCount = this.mobileIqConfig.optJSONObject("speedtest") != null ? this.mobileIqConfig.optJSONObject("speedtest").optInt(thread, 1) : 5;
            JSONArray json = new JSONArray();
            int highSize = threadCount % newjson.length();
            if (threadCount > newjson.length() && highSize >= 0) {
                int times = threadCount / newjson.length();
                for (int i2 = 0; i2 < times; i2++) {
                    for (int j = 0; j < newjson.length(); j++) {
                        JsonUtils.appendValue(json, newjson.optJSONObject(j));
                    }
                }
            }
            if (threadCount < newjson.length()) {
                int randomCount = newjson.length();
                Random rad = new Random();
                int i3 = threadCount;
                while (i3 > 0) {
                    int index = rad.nextInt(newjson.length());
                    JsonUtils.appendValue(json, newjson.optJSONObject(index));
                    if (Build.VERSION.SDK_INT >= 19) {
                        newjson.remove(index);
                    }
                    i3--;
                }
            } else if (json.length() == 0) {
                for (int i4 = 0; i4 < newjson.length(); i4++) {
                    JsonUtils.appendValue(json, newjson.optJSONObject(i4));
                }
            }
            // Pads up to threadCount with random entries already in the list, so 5 threads over 2
            // agents end with 5 entries.
            if (threadCount > json.length()) {
                int remainingCount = threadCount - json.length();
                for (int i5 = 0; i5 < remainingCount; i5++) {
                    Random rad2 = new Random();
                    JsonUtils.appendValue(json, json.optJSONObject(rad2.nextInt(json.length())));
                }
            }
            JSONArray randowJson = CommonUtils2.shuffleJsonArray(json);
            StringBuffer destIps = new StringBuffer();
            StringBuffer destName = new StringBuffer();
            for (int j2 = 0; j2 < randowJson.length(); j2++) {
                JSONObject jsonObj = randowJson.optJSONObject(j2);
                if (jsonObj != null) {
                    String inReferenceAgent = jsonObj.optString("hostIp", "0");
                    // Keeps only the host before the first colon, as in handleReferenceResponse.
                    String referenceAgentip = inReferenceAgent.substring(0, inReferenceAgent.indexOf(":"));
                    String agentName = jsonObj.optString("name", "0");
                    if (j2 == randowJson.length() - 1) {
                        destIps.append(referenceAgentip);
                        destName.append(agentName);
                    } else {
                        destIps.append(referenceAgentip + ",");
                        destName.append(agentName + ",");
                    }
                }
            }
            IManager.ManagerHolder.requireInstance().setDestIps(destIps.toString());
            IManager.ManagerHolder.requireInstance().setDestNames(destName.toString());
            JsonUtils.putValue(serverConfig, CONFIG_REFERENCE_AGENTS, randowJson);
        }
        if (serverConfig == null) {
            referenceStr = "{}";
        } else {
            referenceStr = serverConfig.toString();
        }
        getConfigStore().putServerConfig("server_config_hello", referenceStr);
    }

    /**
     * Asks the server for a new session and stores its sessionId. A failed request or a body
     * without the field stores "", replacing any earlier session. getVerifyCode, loginByJwt and
     * registerTrafficAgent run their own request only after this succeeds.
     */
    public void createServerSession(final Task.TaskCallback callback) {
        String url = getUrl("url_create_server_session");
        RandomJsonRequest baseRequest = new RandomJsonRequest(url);
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                String sessionId;
                JSONObject resultObject;
                boolean isSuccess = resultData.getBoolean("result_success", false);
                if (isSuccess) {
                    String httpResult = resultData.getString("result_content", "{}");
                    sessionId = "";
                    if (!TextUtils.isEmpty(httpResult) && (resultObject = JsonUtils.parseObject(httpResult)) != null) {
                        sessionId = resultObject.optString("sessionId", "");
                    }
                } else {
                    sessionId = "";
                }
                ServerSessionService.this.getConfigStore().setSession(sessionId);
                ServerSessionService.this.notifyResult(task, isSuccess, resultData, callback);
            }
        });
    }

    /**
     * Fetches the distributed server properties and merges every row's propertyValue JSON into one
     * object, stored as the distribute config. Rows with propertyValue {"a":1} and {"b":2} give
     * {"a":1,"b":2}. Any failure leaves the earlier distribute config in place.
     */
    public void loadDistributedServer(final Task.TaskCallback callback) {
        String url = getUrl("url_distributed_server");
        ForeignAuthOnlyRequest baseRequest = new ForeignAuthOnlyRequest(url);
        final PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        // With the base-server permission set, no request is made and the callback gets false at
        // once, the unrun task standing in as its task argument.
        if (getBoolean(KEY_USE_BASE_SERVER_PERMISSION)) {
            notifyResult(jsonTask, false, null, callback);
        } else {
            getRequestManager().runTask(jsonTask, new Task.TaskCallback() {
                @Override
                public void onTaskComplete(Task task, Bundle resultData) {
                    boolean z = resultData.getBoolean("result_success", false);
                    if (!z) {
                        Logger.info(ServerSessionService.LOG_TAG, "Load distributed server failed, will use default server address: " + ServerSessionService.this.getConfigStore().getDistributeValue("baseServerUrl"));
                    }
                    String httpResult = resultData.getString("result_content", "{}");
                    JSONObject rootObject = JsonUtils.parseObject(httpResult);
                    // A failed request whose content is missing parses from "{}" and stops here; a
                    // body without errorCode reads as 0 and passes.
                    if (JsonUtils.isEmptyObject(rootObject) || rootObject.optInt("errorCode") != 0) {
                        ServerSessionService.this.notifyResult(task, false, resultData, callback);
                        return;
                    }
                    JSONArray rows = rootObject.optJSONArray("rows");
                    if (JsonUtils.isEmptyArray(rows)) {
                        ServerSessionService.this.notifyResult(task, false, resultData, callback);
                        return;
                    }
                    JSONObject distributeObject = new JSONObject();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        // Empty rows and values that do not parse to a non-empty object are
                        // skipped, not treated as errors.
                        if (!JsonUtils.isEmptyObject(row)) {
                            String propertyValue = row.optString("propertyValue");
                            JSONObject propertyObject = JsonUtils.parseObject(propertyValue);
                            if (!JsonUtils.isEmptyObject(propertyObject)) {
                                JsonUtils.mergeInto(distributeObject, propertyObject);
                            }
                        }
                    }
                    ServerSessionService.this.getConfigStore().putServerConfig("server_config_distribute", distributeObject.toString());
                    // Reports the transport flag; data stored from a failed request whose body
                    // still held rows is kept, but the callback still gets false.
                    ServerSessionService.this.notifyResult(task, z, resultData, callback);
                }
            });
        }
    }

    /**
     * Opens a new session, then fetches the verify-code image under it; the image task's result
     * goes straight to the callback, and a failed session gives false with a fresh bundle.
     */
    public void getVerifyCode(final Task.TaskCallback callback) {
        createServerSession(new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                if (isSuccess) {
                    String url = ServerSessionService.this.getUrl("url_get_verify_code");
                    ImageRequest baseRequest = new ImageRequest(url, ServerSessionService.this.getConfigStore().getSession());
                    GetFileTask task2 = new GetFileTask(baseRequest);
                    ServerSessionService.this.getRequestManager().runTask(task2, callback);
                    return;
                }
                ServerSessionService.this.notifyResult(task, false, null, callback);
            }
        });
    }

    /**
     * Records whether the server answered as the connection flag and stores the raw content as the
     * base config on success and on failure alike.
     */
    public void loadCloudHello(final Task.TaskCallback callback) {
        String url = getUrl("url_cloud_server_hello");
        ForeignAuthHeaderRequest baseRequest = new ForeignAuthHeaderRequest(url);
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                ServerSessionService.this.getConfigStore().putRuntimeValue("runtime_config_server_connection", Boolean.valueOf(isSuccess));
                ServerSessionService.this.getConfigStore().putServerConfig("server_config_base", resultData.getString("result_content"));
                ServerSessionService.this.notifyResult(task, isSuccess, resultData, callback);
            }
        });
    }

    /**
     * Logs in with name, seed and verify code under the current session. handleLoginResult decides
     * the final success from the transport flag and the body's errorCode.
     */
    public void loginUser(final String username, final String ntsSeed, final String verifyCode, final Task.TaskCallback callback) {
        String loginUrl = getUrl("url_user_login");
        SessionAuthRequest baseRequest = new SessionAuthRequest(loginUrl, username, ntsSeed, verifyCode, getConfigStore().getSession());
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean result = resultData.getBoolean("result_success", false);
                boolean loginResult = ServerSessionService.this.handleLoginResult(result, resultData);
                ServerSessionService.this.notifyResult(task, loginResult, resultData, callback);
            }
        });
    }

    /**
     * Opens a new session, then posts a form login with the JWT and device details; its result is
     * handled like loginUser's.
     */
    public void loginByJwt(final String jwtToken, final String imsi, final String verifyCode, final String operator, final Task.TaskCallback callback) {
        createServerSession(new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                if (isSuccess) {
                    String url = ServerSessionService.this.getUrl("url_jwt_login");
                    LoginRequest baseRequest = new LoginRequest(url, jwtToken, imsi, verifyCode, operator, ServerSessionService.this.getConfigStore().getSession());
                    PostFormTask formTask = new PostFormTask(baseRequest);
                    ServerSessionService.this.getRequestManager().runTask(formTask, new Task.TaskCallback() {
                        @Override
                        public void onTaskComplete(Task task2, Bundle resultData2) {
                            boolean result = resultData2.getBoolean("result_success", false);
                            boolean loginResult = ServerSessionService.this.handleLoginResult(result, resultData2);
                            ServerSessionService.this.notifyResult(task2, loginResult, resultData2, callback);
                        }
                    });
                    return;
                }
                ServerSessionService.this.notifyResult(task, false, null, callback);
            }
        });
    }

    /**
     * Logs out, whatever that returns, then opens a new session and registers the agent name under
     * it; the answer is handled as a login, so success sets the login status and returns the user
     * fields.
     */
    public void registerTrafficAgent(final String agentName, final Task.TaskCallback callback) {
        logout(new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle resultData) {
                ServerSessionService.this.createServerSession(new Task.TaskCallback() {
                    @Override
                    public void onTaskComplete(Task task2, Bundle resultData2) {
                        boolean isSuccess = resultData2.getBoolean("result_success", false);
                        if (isSuccess) {
                            String url = ServerSessionService.this.getUrl("url_register_traffic_agent");
                            RegisterTrafficAgentRequest baseRequest = new RegisterTrafficAgentRequest(url, agentName, ServerSessionService.this.getConfigStore().getSession());
                            PostJsonTask jsonTask = new PostJsonTask(baseRequest);
                            ServerSessionService.this.getRequestManager().runTask(jsonTask, new Task.TaskCallback() {
                                @Override
                                public void onTaskComplete(Task task3, Bundle resultData3) {
                                    boolean result = resultData3.getBoolean("result_success", false);
                                    boolean loginResult = ServerSessionService.this.handleLoginResult(result, resultData3);
                                    ServerSessionService.this.notifyResult(task3, loginResult, resultData3, callback);
                                }
                            });
                            return;
                        }
                        ServerSessionService.this.notifyResult(task2, false, null, callback);
                    }
                });
            }
        });
    }

    /**
     * Sends one item through the same path as a batch report.
     */
    public void reportWebTest(JSONObject clientItem, long clientTime, Task.TaskCallback callback) {
        reportSpeedResult(JsonUtils.appendValue(new JSONArray(), clientItem), clientTime, callback);
    }

    /**
     * Adds operator name and province code to each item's result object in place, then posts the
     * items to the report URL with level, user group and URL-encoded region code as query values.
     * A region code "a b" is sent as "a+b".
     */
    public void reportSpeedResult(JSONArray results, long clientTime, Task.TaskCallback callback) {
        fillOperatorInfo(results);
        String regionCode = SystemManager.getInstance().getRegionCode();
        int userGroup = SystemManager.getInstance().getUserGroup();
        int level = SystemManager.getInstance().getUserLevel();
        String endServer = getUrl("url_report_web_test_result");
        try {
            // UTF-8 support is required of every Java platform, so this catch does not fire in
            // practice.
            regionCode = URLEncoder.encode(regionCode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String newUrl = endServer + "?cause=" + level + "&retry=" + userGroup + "&anhuiExtra=" + regionCode;
        ClientItemsRequest baseRequest = new ClientItemsRequest(newUrl, results, clientTime);
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, callback);
    }

    /**
     * Daemon reports are the default form.
     */
    public void reportClientLog(int akSelectType, JSONArray infoList, long mintime, Task.TaskCallback callback) {
        reportClientLog(akSelectType, infoList, mintime, true, callback);
    }

    public void reportClientLog(int akSelectType, JSONArray infoList, long mintime, boolean isDaemon, Task.TaskCallback callback) {
        String regisUrl = getUrl("url_update_client_software_log");
        ClientRegisterRequest baseRequest = new ClientRegisterRequest(regisUrl, akSelectType, infoList, mintime, isDaemon);
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        // Without the auto-report permission nothing is sent and the callback gets false with a
        // fresh bundle.
        if (getBoolean(KEY_AUTO_REPORT_PERMISSION)) {
            getRequestManager().runTask(jsonTask, callback);
        } else {
            notifyResult(jsonTask, false, null, callback);
        }
    }

    public void fetchClientLog(Task.TaskCallback callback) {
        String fetchUrl = getUrl("url_get_client_software_log");
        NoticeListRequest baseRequest = new NoticeListRequest(fetchUrl);
        GetStringTask task = new GetStringTask(baseRequest);
        // The same permission gate as reportClientLog, applied to fetching.
        if (getBoolean(KEY_AUTO_REPORT_PERMISSION)) {
            getRequestManager().runTask(task, callback);
        } else {
            notifyResult(task, false, null, callback);
        }
    }

    /**
     * Posts the feedback and passes the raw task result to the callback.
     */
    public void submitFeedback(int status, String username, String phone, JSONObject clientItem, Task.TaskCallback callback) {
        String feedbackUrl = getUrl("url_update_web_feedback");
        WebFeedbackRequest baseRequest = new WebFeedbackRequest(feedbackUrl, status, username, phone, clientItem);
        PostJsonTask jsonTask = new PostJsonTask(baseRequest);
        getRequestManager().runTask(jsonTask, callback);
    }

    /**
     * Fetches the feedback list from the given point onward and passes the raw result on.
     */
    public void fetchFeedbackList(String since, Task.TaskCallback callback) {
        String fetchUrl = getUrl("url_get_web_feedback_list");
        IdsRequest baseRequest = new IdsRequest(fetchUrl, since);
        GetStringTask task = new GetStringTask(baseRequest);
        getRequestManager().runTask(task, callback);
    }

    /**
     * The relative part is joined with no separator, so it must carry any slash it needs: a base
     * ending "files" plus "/a.bin" gives "files/a.bin".
     */
    public void downloadCloudFile(String relativeUrl, StreamCallback callback) {
        String cloudDataUrl = getUrl("url_get_cloud_file") + relativeUrl;
        downloadFile(cloudDataUrl, callback);
    }

    public void downloadForeignFile(String relativeUrl, StreamCallback callback) {
        String cloudDataUrl = getUrl("url_get_foreign_file") + relativeUrl;
        downloadFile(cloudDataUrl, callback);
    }

    /**
     * The request's readStream hook stores the response stream in a shared pair, and the
     * completion callback hands that stream, with the task's bundle, to the StreamCallback. A null
     * StreamCallback makes the download run with its result dropped.
     */
    public void downloadFile(String url, final StreamCallback callback) {
        final Pair<InputStream, Object> input = new Pair<>();
        ApiRequestBase baseRequest = new ApiRequestBase(url) {
            @Override
            public void readStream(InputStream stream) {
                Pair<InputStream, Object> pair = input;
                pair.first = stream;
            }
        };
        GetFileTask task = new GetFileTask(baseRequest);
        getRequestManager().runTask(task, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task2, Bundle resultData) {
                StreamCallback streamCallback = callback;
                if (streamCallback != null) {
                    streamCallback.onStreamResult(task2, resultData, input.first);
                }
            }
        });
    }

    /**
     * Fetches server-defined properties. A body with errorCode 0 is stored whole under
     * KEY_CUSTOMIZE_PROPERTY even if it has no rows. Rows whose applicationType is the Android
     * code are then keyed by name into server_customize_properties: rows "x" (Android) and "y"
     * (another type) give {"x":{...}}.
     */
    public void loadCustomizeProperties(final Task.TaskCallback callback) {
        String url = getUrl("url_get_customize_property");
        PlainUrlRequest plainRequest = new PlainUrlRequest(url);
        GetStringTask task = new GetStringTask(plainRequest);
        getRequestManager().runTask(task, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task2, Bundle resultData) {
                boolean isSuccess = resultData.getBoolean("result_success", false);
                if (!isSuccess) {
                    Logger.info(ServerSessionService.LOG_TAG, "Load customize properties failed");
                    ServerSessionService.this.notifyResult(task2, isSuccess, resultData, callback);
                    return;
                }
                String httpResult = resultData.getString("result_content", "{}");
                JSONObject rootObject = JsonUtils.parseObject(httpResult);
                if (JsonUtils.isEmptyObject(rootObject) || rootObject.optInt("errorCode") != 0) {
                    ServerSessionService.this.notifyResult(task2, false, resultData, callback);
                    return;
                }
                ServerSessionService.this.setConfig(KEY_CUSTOMIZE_PROPERTY, rootObject);
                JSONArray rows = rootObject.optJSONArray("rows");
                if (JsonUtils.isEmptyArray(rows)) {
                    ServerSessionService.this.notifyResult(task2, false, resultData, callback);
                    return;
                }
                JSONObject propertyObject = new JSONObject();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (!JsonUtils.isEmptyObject(row) && row.optInt("applicationType") == NetConstants.AppType.APPLICATION_TYPE_ANDROID.code) {
                        String name = row.optString("name");
                        if (name != null) {
                            JsonUtils.putValue(propertyObject, name, row);
                        }
                    }
                }
                ServerSessionService.this.setConfig("server_customize_properties", propertyObject);
                ServerSessionService.this.notifyResult(task2, true, resultData, callback);
            }
        });
    }

    /**
     * Wraps the request in an executable task and passes its raw result to the callback.
     */
    public void fetchRawData(String dataPath, Task.TaskCallback callback) {
        VideoFrameRequest baseRequest = new VideoFrameRequest(dataPath);
        ExecutableTask jsonTask = new ExecutableTask(baseRequest);
        getRequestManager().runTask(jsonTask, callback);
    }

    /**
     * Looked up from the factory on every call, so all instances share one TaskManager and,
     * through getConfigStore, one config store.
     */
    public TaskManager getRequestManager() {
        return TaskManager.TaskManagerFactory.getInstance();
    }

    public ServerSessionConfig getConfigStore() {
        return getRequestManager().getSessionConfig();
    }

    /**
     * Overwrites result_success in the bundle it is given, so the success flag the caller passes
     * wins over the task's own flag; a null bundle is replaced by a fresh one, and a null callback
     * means nothing happens.
     */
    protected void notifyResult(Task task, boolean isSuccess, Bundle resultData, Task.TaskCallback callback) {
        if (callback != null) {
            if (resultData == null) {
                resultData = new Bundle();
            }
            resultData.putBoolean("result_success", isSuccess);
            callback.onTaskComplete(task, resultData);
        }
    }

    /**
     * Reads the operator name from the hello's client section, or "" when it is missing, and the
     * provinceCode from its dataExport section, then writes both into each item's result object;
     * items without a result object are left alone.
     */
    private void fillOperatorInfo(JSONArray datas) {
        String operatorInfo;
        JSONObject clientObject = getServerHello(CONFIG_CLIENT);
        JSONObject operatorObj = clientObject.optJSONObject("operator");
        if (operatorObj != null) {
            operatorInfo = operatorObj.optString("name");
        } else {
            operatorInfo = "";
        }
        JSONObject dataExport = getServerHello(CONFIG_DATA_EXPORT);
        String provinceCode = dataExport.optString("provinceCode");
        for (int i = 0; i < datas.length(); i++) {
            JSONObject item = datas.optJSONObject(i);
            if (item != null) {
                JSONObject result = item.optJSONObject("result");
                if (result != null) {
                    JsonUtils.putValue(result, "operatorInfo", operatorInfo);
                    JsonUtils.putValue(result, "provinceCode", provinceCode);
                }
            }
        }
    }

    private void setLoadingStatus(int status) {
        getConfigStore().putRuntimeValue(STATUS_LOADING_KEY, Integer.valueOf(status));
    }

    public int getLoadingStatus() {
        // Reads 0 when no load has ever set the flag, so the first loadServerConfig always starts.
        return getConfigStore().getRuntimeValueOrDefault(STATUS_LOADING_KEY, 0).intValue();
    }

    /**
     * Success needs both a transport success and errorCode 0 in the body; a missing or unparseable
     * body gives -1. The nickname comes from user.nickname, or from imsi when there is no user
     * object, and the device id from webDeviceId, or from deviceId when that is empty. The runtime
     * values are written even on failure, then as blanks.
     */
    private boolean handleLoginResult(boolean isSuccess, Bundle bundle) {
        String nickName = "";
        String session = "";
        String webDeviceId = "";
        // Read back from the result bundle; it stays "" unless the task put a username there.
        String username = bundle.getString("username", "");
        JSONObject resultObject = JsonUtils.parseObject(bundle.getString("result_content"));
        int errorCode = -1;
        if (resultObject != null) {
            errorCode = resultObject.optInt("errorCode", -1);
        }
        boolean isSuccess2 = isSuccess && errorCode == 0;
        if (isSuccess2) {
            JSONObject userObject = resultObject.optJSONObject("user");
            if (userObject != null) {
                nickName = userObject.optString("nickname");
            } else {
                nickName = resultObject.optString("imsi");
            }
            session = resultObject.optString("sessionId", "");
            webDeviceId = resultObject.optString("webDeviceId", "");
            if (TextUtils.isEmpty(webDeviceId)) {
                webDeviceId = resultObject.optString("deviceId");
            }
        }
        getConfigStore().putRuntimeValue(KEY_AGENT_NICK_NAME, nickName);
        getConfigStore().putRuntimeValue(KEY_AGENT_WEB_DEVICE_ID, webDeviceId);
        getConfigStore().putRuntimeValue("runtime_config_login_status", Boolean.valueOf(isSuccess2));
        // Rewrites the bundle's flag so the bundle agrees with the value returned. The session id
        // only goes into the bundle, under KEY_SESSION, and is not stored in the config store
        // here.
        bundle.putBoolean("result_success", isSuccess2);
        bundle.putString(KEY_AGENT_USERNAME, username);
        bundle.putString(KEY_AGENT_NICK_NAME, nickName);
        bundle.putString(KEY_SESSION, session);
        bundle.putString(KEY_AGENT_WEB_DEVICE_ID, webDeviceId);
        bundle.putInt(KEY_AGENT_LOGIN_ERROR_CODE, errorCode);
        Logger.info(LOG_TAG, "Register agent " + (isSuccess2 ? "success" : "failed") + " by imsi or username!");
        Logger.info(LOG_TAG, "Agent registered nickname is " + nickName + ", web device id is " + webDeviceId + ".");
        return isSuccess2;
    }

    /**
     * Fetches a fixed address as a string and only logs the resulting bundle; nothing is stored or
     * passed on.
     */
    public void downloadUpgradeApk() {
        Log.d("anna", "url" + "http://downloads.example/tview-20191030140754.apk?channel-id=upgrade&Contentid=tview-34984-20191030140757&stbId=00000000000000000000000000000000");
        ForeignHeaderRequest baseRequest = new ForeignHeaderRequest("http://downloads.example/tview-20191030140754.apk?channel-id=upgrade&Contentid=tview-34984-20191030140757&stbId=00000000000000000000000000000000");
        GetStringTask task = new GetStringTask(baseRequest);
        getRequestManager().runTask(task, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task2, Bundle resultData) {
                Log.d("anna", "1234" + resultData);
            }
        });
    }

    /**
     * Uses the named entry of the distribute config, or baseServerUrl when that entry is empty or
     * missing, and joins the API path onto it.
     */
    public String buildServerUrl(String name, String api) {
        TaskManager client = TaskManager.TaskManagerFactory.getInstance();
        String url = client.getSessionConfig().getDistributeValue(name);
        if (TextUtils.isEmpty(url)) {
            url = client.getSessionConfig().getDistributeValue("baseServerUrl");
        }
        return CommonUtils2.buildHttpUrl(url, api);
    }

    @Override
    public void close() {
        // Closes the shared TaskManager, which every instance's requests go through.
        getRequestManager().close();
    }

    public void storeAgentObject(JSONArray keyUrl, JSONObject pretreatmentType) {
        // Forwards the server type list and pretreatment object to the config store as they are.
        getConfigStore().setServerTypes(keyUrl, pretreatmentType);
    }

    public String getUrl(String path) {
        // Each endpoint URL is resolved through the config store by a key such as
        // "url_user_login".
        return getConfigStore().getServerUrl(path);
    }

    public String getCloudDataUrl() {
        return getUrl("url_get_cloud_data");
    }

    public String getForeignDataUrl() {
        return getUrl("url_get_foreign_data");
    }

    /**
     * Receives downloadFile's task, bundle and the response stream captured by the request's
     * readStream hook.
     */
    public interface StreamCallback {
        void onStreamResult(Task task, Bundle bundle, InputStream inputStream);
    }

    public String getDefaultValue() {
        return "";
    }

    /**
     * SOURCE retention means the marker is dropped at compile time and cannot be seen at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClientTag {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ServerTag {
    }
}
