/*
 * Runs login and test-agent connection for assisted testing on the background handler inherited
 * from BasicModel. Public entry points only post messages; handleMessage2 then logs in by account
 * and password or by IMSI through the server session, and its answer returns through
 * onTaskComplete and handleLoginResult to the stored loginCallback. A separate path registers the
 * test agent and subscribes to its status notifications. It reports through connectCallback once a
 * status shows the agent connected or the retry countdown runs out. Web device details from a
 * successful connection are kept in app preferences, so a later login with the same server and
 * credentials can skip the server call.
 */
package com.calbelix.mobileiq.app.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.app.Controller;
import com.calbelix.mobileiq.app.ModelListener.ResultCallback;
import com.calbelix.mobileiq.app.contract.ApnPresenter;
import com.calbelix.mobileiq.bean.LoginInfo;
import com.calbelix.mobileiq.bean.SessionHolder;
import com.calbelix.mobileiq.constants.AgentKeys;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.ndk.agent.IAgentStatusCallback;
import com.calbelix.ndk.testagent.AgentServiceConfig;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.preference.Preferences;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistTestLoginModel extends BasicModel
        implements Controller, ApnPresenter, AgentKeys, Task.TaskCallback, IAgentStatusCallback {

    /**
     * Agent obtained through ManagerHolder; connectAgent, disconnectAgent and handleAgentStatus
     * add and remove its registration and status subscription.
     */
    private TestAgent testAgent;
    protected String logTag = "AssistTestLoginModel";
    private ResultCallback loginCallback;
    private ResultCallback connectCallback;
    /**
     * Every record added by the login and report methods collects here; nothing in this class
     * clears it, so each sendReport call carries all records added since construction.
     */
    private JSONArray loginRecords;
    /**
     * Set by markCancelled and cleared by beginLogin and beginAutoLogin; while it is set, login
     * results are dropped and any agent status leads to stop().
     */
    private boolean cancelled;
    /**
     * Login in progress, stored by prepareLogin; handleLoginResult and handleAgentStatus read it,
     * so a login must be prepared before a result or a connected status arrives.
     */
    private LoginInfo loginInfo;
    /**
     * Countdown of non-connected statuses, set to 3 by prepareLogin; left at -1 when no login was
     * prepared, the first such status ends the connect attempt.
     */
    private int retryCount = -1;
    /**
     * Id of the current status subscription, or -1 when none is held.
     */
    private long statusNotifyId = -1;

    public AssistTestLoginModel() {
        loginRecords = new JSONArray();
        cancelled = false;
        testAgent = ManagerHolder.requireInstance().getTestAgent();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Cleared first so that statuses still queued on the handler are ignored by
        // handleAgentStatus.
        connectCallback = null;
        disconnectAgent();
    }

    @Override
    public Object request(int op, Bundle extras) {
        return null;
    }

    @Override
    public void onStop() {
        // Unsubscribes before BasicModel.onStop drops the handler, after which onAgentStatus can
        // no longer deliver anything.
        if (statusNotifyId != -1) {
            testAgent.removeAgentStatusNotify(statusNotifyId);
        }
        super.onStop();
    }

    private void disconnectAgent() {
        testAgent.removeAgentStatusNotify(statusNotifyId);
        // The subscription is removed in every case, but its id is forgotten only when the
        // shutdown reports success.
        if (testAgent.shutdownFromServer()) {
            statusNotifyId = -1;
        }
        Logger.debug(logTag, "Test agent disconnected !");
    }

    @Override
    public void startConnect(ResultCallback callback) {
        // Kept for connectAgent and handleAgentStatus, which run later on the worker thread once
        // message 8 is handled.
        connectCallback = callback;
        // connect the test agent
        getExecutorHandler().sendEmptyMessage(8);
    }

    /**
     * Starts from scratch: an earlier registration and status subscription are dropped before the
     * new ones, so the model holds a single subscription afterwards.
     */
    private void connectAgent() {
        if (testAgent.isServerRegistered()) {
            testAgent.shutdownFromServer();
        }
        if (statusNotifyId != -1) {
            testAgent.removeAgentStatusNotify(statusNotifyId);
        }
        statusNotifyId = testAgent.addAgentStatusNotify(this);
        testAgent.setAgentStatusInterval(1000L);
        // The server address and web device id are read from the server session, not from
        // loginInfo.
        testAgent.getAgentServiceConfig().setServerAddress(
                ManagerHolder.requireInstance().getServerSession().getString("baseServerUrl"));
        testAgent.getAgentServiceConfig().setWebDeviceId(
                ManagerHolder.requireInstance().getServerSession().getConfig("agent_web_device_id", ""));
        // connectCallback must already be set by startConnect, since both branches call it.
        // Failure completes with 0 at once. Success only sends an update with 0, and
        // handleAgentStatus sends another update when a status shows CONNECTED.
        if (!testAgent.register2Server()) {
            Logger.debug(logTag, "Test agent connect failed !");
            testAgent.removeAgentStatusNotify(statusNotifyId);
            statusNotifyId = -1;
            connectCallback.onComplete(0, null);
        } else {
            Logger.debug(logTag, "Test agent connect success !");
            connectCallback.onUpdate(0, null);
        }
    }

    /**
     * Acts only when a connect callback is set and the status has a "global" object whose
     * needConnect is true. Other statuses are ignored.
     */
    private void handleAgentStatus(JSONObject agentStatusJson) {
        if (agentStatusJson == null) {
            Logger.error(logTag, "The agent returns null!");
            return;
        }
        JSONObject globalJson = agentStatusJson.optJSONObject("global");
        if (globalJson != null && connectCallback != null && globalJson.optBoolean("needConnect")) {
            // When connected, the subscription is dropped, the web device details are saved for
            // later logins, and connectCallback is cleared so later statuses are ignored.
            if (globalJson.optInt("serverConnectStatus") == TestAgent.ConnectStatus.CONNECTED.intVal()) {
                if (statusNotifyId != -1) {
                    testAgent.removeAgentStatusNotify(statusNotifyId);
                }
                saveWebDeviceInfo(ManagerHolder.requireInstance().getContext(), loginInfo);
                connectCallback.onUpdate(0, null);
                connectCallback = null;
            } else {
                // The post-decrement counts misses: starting from 3, the statuses seen at 3, 2 and
                // 1 pass, and the fourth, seen at 0, completes with 0. The callback is kept, so
                // each further miss completes it again.
                if (retryCount-- <= 0) {
                    connectCallback.onComplete(0, null);
                }
            }
        }
    }

    @Override
    public void requestLogin(LoginInfo loginInfo) {
        // Handled as message 15 by loginWithSession on the worker thread.
        Message.obtain(getExecutorHandler(), 15, loginInfo).sendToTarget();
    }

    @Override
    public void markCancelled() {
        cancelled = true;
    }

    @Override
    public void reportLoginSuccess(Context ctx) {
        try {
            String request = ResourceLoader.getString("assist_test_login");
            String value = ResourceLoader.getString("assist_test_success");
            // The record is flagged as a request and stamped with nowMillis() times 1000.
            JSONObject loginResult = buildRecord(true, CommonUtils2.nowMillis() * 1000, request, value);
            loginRecords.put(loginResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the whole accumulated array, so earlier account and IMSI records go out again with
        // this one.
        ManagerHolder.requireInstance().sendReport(7, loginRecords);
    }

    @Override
    public void reportLoginFailure(Context ctx) {
        try {
            String request = ResourceLoader.getString("assist_test_login");
            String value = ResourceLoader.getString("assist_test_failed");
            // Same as reportLoginSuccess except for the value text.
            JSONObject loginResult = buildRecord(true, CommonUtils2.nowMillis() * 1000, request, value);
            loginRecords.put(loginResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ManagerHolder.requireInstance().sendReport(7, loginRecords);
    }

    @Override
    public void beginLogin(Context ctx, LoginInfo loginInfo, ResultCallback callback) {
        // Clears any earlier cancel so that this login's result is delivered.
        cancelled = false;
        SessionHolder holder = new SessionHolder();
        holder.listener = callback;
        holder.context = ctx;
        holder.loginInfo = loginInfo;
        // Type 2 selects IMSI login, so this entry logs in by IMSI, while beginAutoLogin uses the
        // account.
        prepareLogin(2, loginInfo);
        // Messages 2 and 3 both reach doLogin; the login type set above decides the path.
        Message.obtain(getExecutorHandler(), 2, holder).sendToTarget();
    }

    @Override
    public void beginAutoLogin(Context ctx, LoginInfo loginInfo, ResultCallback callback) {
        cancelled = false;
        SessionHolder holder = new SessionHolder();
        holder.listener = callback;
        holder.context = ctx;
        holder.loginInfo = loginInfo;
        // Type 1 is account and password login, with the account as operatorId.
        prepareLogin(1, loginInfo);
        Message.obtain(getExecutorHandler(), 3, holder).sendToTarget();
    }

    @Override
    public void loginWith(Context ctx, String loginType, LoginInfo loginInfo, ResultCallback callback) {
        // Account login returns without calling the callback when account or password is null or
        // empty, or when the verify code is empty while the session requires one; a null verify
        // code passes that check.
        if (LoginType.USERNAME.equals(loginType)) {
            if (loginInfo.account == null || "".equals(loginInfo.account)
                    || loginInfo.password == null || "".equals(loginInfo.password)) {
                return;
            }
            if ("".equals(loginInfo.verifyCode)) {
                if (ManagerHolder.requireInstance().getServerSession().isVerifyCodeEnabled()) {
                    return;
                }
            }
            try {
                String key = ResourceLoader.getString("account");
                JSONObject account = buildRecord(true, CommonUtils2.nowMillis() * 1000, key, loginInfo.account);
                loginRecords.put(account);

                String key1 = ResourceLoader.getString("password");
                // The password record carries an empty value, so the password itself is not put in
                // the report.
                JSONObject password = buildRecord(true, CommonUtils2.nowMillis() * 1000, key1, "");
                loginRecords.put(password);

                ManagerHolder.requireInstance().sendReport(7, loginRecords);
            } catch (JSONException e) {
                Logger.error(logTag, "JSON parse error " + e);
                callback.onComplete(0, null);
            }
            // Set just before the server call so that onTaskComplete can route the answer to this
            // callback.
            loginCallback = callback;
            ManagerHolder.requireInstance().getServerSession().loginUser(
                    loginInfo.account, loginInfo.password, loginInfo.verifyCode, this);
        } else if (LoginType.IMSI.equals(loginType)) {
            try {
                // An empty IMSI completes with 0 at once; otherwise the IMSI record, stamped by
                // nanoTimeMicros, is reported before the traffic agent is registered.
                if (loginInfo.imsi != null && !"".equals(loginInfo.imsi)) {
                    long time = CommonUtils2.nanoTimeMicros();
                    JSONObject imsi = buildRecord(true, time, "IMSI", loginInfo.imsi);
                    loginRecords.put(imsi);
                    ManagerHolder.requireInstance().sendReport(7, loginRecords);
                    loginCallback = callback;
                    ManagerHolder.requireInstance().getServerSession().registerTrafficAgent(loginInfo.imsi, this);
                } else {
                    callback.onComplete(0, null);
                }
            } catch (JSONException e) {
                Logger.error(logTag, "JSON parse error " + e);
                callback.onComplete(0, null);
            }
        }
    }

    /**
     * Builds one report entry with the fields time, request, name and value, in the form
     * sendReport receives.
     */
    private JSONObject buildRecord(boolean request, long time, String key, String value) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("time", time);
        entry.put("request", request);
        entry.put("name", key);
        entry.put("value", value);
        return entry;
    }

    /**
     * Runs on the single worker thread of BasicModel, so these cases are handled one at a time in
     * posting order.
     */
    @Override
    protected void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1: // fetch agent info
                ManagerHolder.requireInstance().getServerSession().loadAaaInfo(null);
                break;
            case 2: // login
            case 3: // auto login
                // Both login paths share the SessionHolder built by beginLogin or beginAutoLogin.
                SessionHolder holder = (SessionHolder) msg.obj;
                doLogin(holder.context, holder.loginInfo, holder.listener);
                break;
            case 15: // login with the current session
                loginWithSession((LoginInfo) msg.obj);
                break;
            case 8: // connect the test agent
                connectAgent();
                break;
            case 9: // disconnect the test agent
                disconnectAgent();
                break;
            case 7: // agent status notification
                // Once cancelled, an agent status resets the connection through stop() instead of
                // being processed.
                if (cancelled) {
                    stop();
                } else {
                    // The status string is parsed here on the worker thread rather than in
                    // onAgentStatus.
                    JSONObject data = JsonUtils.parseObject((String) msg.obj);
                    handleAgentStatus(data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The session is read once the login has answered (registerTrafficAgent answers later, after a
     * new session). The outcome goes to getCallback(), not loginCallback: 3 when no session exists,
     * otherwise an update with code 2 and the session stored in loginInfo.
     */
    private void loginWithSession(final LoginInfo loginInfo) {
        // Uses the IMSI from the message's LoginInfo. Calling the shared onTaskComplete first lets
        // handleLoginResult update loginCallback and the saved last user before getCallback hears
        // the outcome.
        ManagerHolder.requireInstance().getServerSession().registerTrafficAgent(loginInfo.imsi, new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle result) {
                AssistTestLoginModel.this.onTaskComplete(task, result);
                String session = ManagerHolder.requireInstance().getServerSession().getToken();
                if (TextUtils.isEmpty(session)) {
                    getCallback().onComplete(3, null);
                } else {
                    loginInfo.sessionId = session;
                    getCallback().onUpdate(2, null);
                }
            }
        });
    }

    @Override
    public void requestAgentInfo() {
        // Handled as message 1, which calls loadAaaInfo on the server session with a null
        // callback.
        Message.obtain(getExecutorHandler(), 1).sendToTarget();
    }

    // type 1: login by user name, type 2: login by IMSI
    private void prepareLogin(int type, LoginInfo loginInfo) {
        // Must run before doLogin: it fills loginType, imsi and operatorId and resets retryCount
        // to 3 for the next connect.
        this.loginInfo = loginInfo;
        loginInfo.loginType = type;
        // The IMSI is refreshed from the device for both login types.
        loginInfo.imsi = SystemManager.getInstance().getSubscriberId();
        switch (type) {
            case 1:
                loginInfo.operatorId = loginInfo.account;
                break;
            case 2:
                loginInfo.operatorId = loginInfo.imsi;
                break;
            default:
                throw new RuntimeException("Login type is error, current login type is " + loginInfo.loginType);
        }
        retryCount = 3;
    }

    private void doLogin(Context ctx, LoginInfo loginInfo, ResultCallback callback) {
        // Without a network the callback completes with 1 and nothing else is tried.
        if (!CommonUtils2.isNetworkConnected(ctx)) {
            callback.onComplete(1, null);
            return;
        }
        // For any module other than web, matching cached web device details make the login succeed
        // with an update of 0 and no server call. applyCachedWebConfig always returns true, so
        // restoreWebDeviceInfo alone decides. For web, restoreWebDeviceInfo is not called and
        // webDeviceId stays unchanged.
        if (!"web".equals(loginInfo.module) && restoreWebDeviceInfo(ctx, loginInfo)
                && applyCachedWebConfig(loginInfo)) {
            callback.onUpdate(0, null);
            return;
        }
        switch (loginInfo.loginType) {
            case 1:
                loginWith(ctx, LoginType.USERNAME, loginInfo, callback);
                break;
            case 2:
                loginWith(ctx, LoginType.IMSI, loginInfo, callback);
                break;
            default:
                throw new RuntimeException("Login type is error, current login type is " + loginInfo.loginType);
        }
    }

    /**
     * Points the agent at the manager's base server URL and the login's web device id; the result
     * is always true.
     */
    private boolean applyCachedWebConfig(LoginInfo loginInfo) {
        String baseServerUrl = ManagerHolder.requireInstance().getBaseServerUrl();
        AgentServiceConfig config = testAgent.getAgentServiceConfig();
        config.setServerAddress(baseServerUrl);
        config.setWebDeviceId(loginInfo.webDeviceId);
        return true;
    }

    /**
     * Stores three entries under fixed app preference keys for restoreWebDeviceInfo. The identity
     * is the IMSI for type 2, and for type 1 the account followed by the MD5 of the password; for
     * example, account u1 with password hash ab12 gives u1ab12.
     */
    private void saveWebDeviceInfo(Context ctx, LoginInfo loginInfo) {
        String id;
        switch (loginInfo.loginType) {
            case 2:
                id = loginInfo.imsi;
                break;
            case 1:
                id = loginInfo.account + CommonUtils2.md5String(loginInfo.password);
                break;
            default:
                throw new RuntimeException("Login type is error, current login type is " + loginInfo.loginType);
        }
        ManagerHolder.requireInstance().getAppPreferences().putString("AssistTestWebDeviceInfo", id);
        ManagerHolder.requireInstance().getAppPreferences().putString("AssistTestWebDeviceID", loginInfo.webDeviceId);
        ManagerHolder.requireInstance().getAppPreferences().putString("AssistTestWebServerURL", loginInfo.serverUrl);
    }

    /**
     * webDeviceId is cleared first, so a false result leaves no stale id. All three keys must
     * exist, the stored server URL must equal loginInfo.serverUrl, and the stored identity must
     * match the one saveWebDeviceInfo builds for the same login type.
     */
    private boolean restoreWebDeviceInfo(Context ctx, LoginInfo loginInfo) {
        loginInfo.webDeviceId = null;
        Preferences preferences = ManagerHolder.requireInstance().getAppPreferences();
        if (preferences.contains("AssistTestWebDeviceInfo")
                && preferences.contains("AssistTestWebDeviceID") && preferences.contains("AssistTestWebServerURL")) {
            String storedInfo = preferences.getString("AssistTestWebDeviceInfo", "");
            String storedWebDeviceId = preferences.getString("AssistTestWebDeviceID", "");
            String storedServerUrl = preferences.getString("AssistTestWebServerURL", "");
            if (!storedServerUrl.equals(loginInfo.serverUrl)) return false;
            String pwdHash = CommonUtils2.md5String(loginInfo.password);
            // A null hash skips the account branch; a stored IMSI can still match when the login
            // type is 2.
            if (pwdHash != null && storedInfo.equals(loginInfo.account + pwdHash)
                    && loginInfo.loginType == 1) {
                loginInfo.webDeviceId = storedWebDeviceId;
                return true;
            } else if (storedInfo.equals(loginInfo.imsi) && loginInfo.loginType == 2) {
                loginInfo.webDeviceId = storedWebDeviceId;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Reached through onTaskComplete for both account and IMSI logins.
     */
    private void handleLoginResult(boolean status, Bundle result) {
        // A cancelled login drops the result without calling loginCallback, which stays set.
        if (cancelled) {
            return;
        }
        int errorCode = result.getInt("agent_login_error_code", 0);
        // A nonzero code becomes a text key; for example, code 5 looks up Lang.Error.5. Code 0,
        // the default when absent, gives an empty message.
        String errorMessage = (errorCode == 0) ? "" : LanguagePack.getInstance().getText("Lang.Error." + errorCode);
        Bundle resultBundle = new Bundle();
        resultBundle.putString("login_info", errorMessage);
        resultBundle.putInt("login_error_code", errorCode);

        // The saved last user is cleared on every delivered result, so a failure leaves no last
        // user stored.
        clearLastLoginUser();
        if (status) {
            if (loginCallback != null) {
                // Missing values become empty strings before the agent config and the last user
                // are updated.
                loginInfo.webDeviceId = result.getString("agent_web_device_id", "");
                loginInfo.sessionId = result.getString("runtime_config_session", "");
                applyCachedWebConfig(loginInfo);
                saveLastLoginUser();
                loginCallback.onUpdate(2, resultBundle);
                // Cleared after use, so a second result for the same login is ignored.
                loginCallback = null;
            }
        } else {
            if (loginCallback != null) {
                loginCallback.onComplete(3, resultBundle);
                loginCallback = null;
            }
        }
    }

    /**
     * The last user key joins the base server URL and the account or IMSI with an asterisk; for
     * example, base U and account a give U*a. That key also maps to the web device id, so
     * clearLastLoginUser can remove both.
     */
    private void saveLastLoginUser() {
        Preferences preferences = ManagerHolder.requireInstance().getSettings();
        String loginUser = ManagerHolder.requireInstance().getBaseServerUrl()
                + "*" + (loginInfo.loginType == 1 ? loginInfo.account : loginInfo.imsi);
        preferences.putString("lastLoginUser", loginUser);
        preferences.putString("lastLoginUserNickName",
                ManagerHolder.requireInstance().getServerSession().getConfig("agent_nick_name", ""));
        preferences.putString(loginUser, loginInfo.webDeviceId);
    }

    private void clearLastLoginUser() {
        Preferences preferences = ManagerHolder.requireInstance().getSettings();
        preferences.remove("lastLoginUserNickName");
        String lastLoginUser = preferences.getString("lastLoginUser", "");
        // With no last user recorded, only the nickname is removed.
        if (TextUtils.isEmpty(lastLoginUser)) return;
        preferences.remove(lastLoginUser);
        preferences.remove("lastLoginUser");
    }

    @Override
    public void onTaskComplete(Task task, Bundle result) {
        // A missing success flag counts as failure.
        boolean t = result.getBoolean("result_success", false);
        handleLoginResult(t, result);
    }

    @Override
    public void onAgentStatus(String response) {
        // A status arriving after onStop has dropped the handler is discarded; otherwise it is
        // queued as message 7 for the worker thread.
        if (getExecutorHandler() != null) {
            Message.obtain(getExecutorHandler(), 7, response).sendToTarget();
        }
    }

    /**
     * String tags that doLogin maps from loginType 1 and 2 before calling loginWith.
     */
    interface LoginType {
        String USERNAME = "username";
        String IMSI = "imsi";
    }
}
