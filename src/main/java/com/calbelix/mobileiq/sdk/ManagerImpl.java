/*
 * Implements IManager by wiring a set of services into a parameter store and delegating to them.
 * Construction runs in a fixed order: the store and preferences first, then the services, then
 * configuration that already reads those services (agent status, session permissions and mappings,
 * the connectivity receiver, failed-report sync), and last a main-thread loop that requests
 * garbage collection every 30 s. Loading the server config chains into test-agent setup, automatic
 * agent registration, the update check and a connection-status broadcast. Failed reports are
 * trimmed, expired or empty ones dropped and the rest uploaded on a worker thread, while the
 * main-thread handler reschedules the sync. close() stops both loops, unregisters the receiver,
 * closes the registered services and clears the shared instance.
 */
package com.calbelix.mobileiq.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calbelix.common.AgentState;
import com.calbelix.common.Releasable;
import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.common2.NetConstants;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.appconfig.ApplicationManager.ApplicationConfig;
import com.calbelix.mobileiq.appconfig.ApplicationManager;
import com.calbelix.mobileiq.bean.TrafficMonitor;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.room.dao.FailedReportDao;
import com.calbelix.mobileiq.room.database.DatabaseFactory;
import com.calbelix.mobileiq.room.database.FailedReportDatabase;
import com.calbelix.mobileiq.room.entity.FailedReport;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.mobileiq.task.Task.TaskCallback;
import com.calbelix.ndk.test.Test;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.network.NetworkService;
import com.calbelix.preference.Preferences;
import com.calbelix.startup.ToolUtils;
import com.calbelix.update.UpdateManager;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.EncryptUtils;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;
import com.calbelix.util.NetworkProbeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManagerImpl implements IManager {
    private static final String TAG = "Manager";

    /**
     * Bound to the main looper, so both periodic runnables run on the UI thread whichever thread
     * built the manager.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests a garbage collection and reposts itself every 30,000 ms until closed is set;
     * close() also removes any pending post.
     */
    private Runnable gcRunnable = new Runnable() {
        @Override
        public void run() {
            if (!closed) {
                Runtime.getRuntime().gc();
                handler.postDelayed(this, 30 * 1000);
            }
        }
    };
    /**
     * Syncs the failed reports, then reschedules itself. Re-reads the enable flag on every run,
     * with the settings value overriding the config default. Once disabled it stops rescheduling,
     * and only scheduleFailedReportSync() starts it again. The default period is 60 * 60 * 1000 =
     * 3,600,000 ms, one hour.
     */
    private Runnable failedReportRunnable = new Runnable() {
        @Override
        public void run() {
            ApplicationConfig config = getApplicationManager().getConfig();
            boolean enable = config.isFailedReportEnabled();
            Preferences settings = getSettings();
            enable = settings.getBoolean("failedReportDatabaseEnable", enable);

            if (closed || !enable) return;

            // The sync itself runs on a worker thread, so this call returns at once and the next
            // run is timed from now, not from when the sync ends.
            doSyncFailedReports(null);
            long period = settings.getLong("failedReportDatabaseSyncPeriod", 60 * 60 * 1000L);
            handler.postDelayed(this, period);
        }
    };

    private Context context;
    /**
     * Set only by close(); both runnables read it on the main thread and stop reposting once it is
     * true.
     */
    private transient boolean closed;

    /**
     * Matched by identity in removeTest, so an object added twice stays listed until removeTest is
     * called.
     */
    private List<Test> tests;

    private SdkParamStore registry;

    /**
     * Keeps the application context rather than the passed one, so an Activity passed here is not
     * held by the shared manager.
     */
    ManagerImpl(Context context) {
        this.context = context.getApplicationContext();
        // The order is required: initConfig reads the application manager and server session that
        // initServices stores, and initServices needs the registry built here.
        initRegistry();
        initServices();
        initConfig();
        handler.post(gcRunnable);
    }

    private void initRegistry() {
        registry = new SdkParamStore();
        tests = new ArrayList<>();
        // Obtains the default, "aaa_info" and "settings" preferences once at start; getSettings()
        // later fetches "settings" with getNamed, which takes no context.
        Preferences.PreferenceFactory.get(context);
        Preferences.PreferenceFactory.get(context, "aaa_info");
        Preferences.PreferenceFactory.get(context, "settings");
        // Stores the meta-data string named by API_KEY as the API key.
        setApiKey(CommonUtils2.getMetaDataString(context, API_KEY));
    }

    private void initServices() {
        // The update manager is not registered here; initUpdate(Activity) adds it later.
        registry.putService(SERVICE_TOOL_UTILS_MANAGER, ToolUtils.ToolUtilsFactory.getInstance(context));
        registry.putService(SERVICE_SERVER_SESSION, new ServerSessionService());
        registry.putService(SERVICE_TEST_AGENT, TestAgent.Stub.asInterface(context));
        registry.putService(SERVICE_SYSTEM_MANAGER, NetworkService.NetworkServiceFactory.getOrCreate(context));
        registry.putService(SERVICE_APPLICATION_MANAGER, ApplicationManager.ApplicationManagerFactory.getInstance(context));
        registry.putService(SERVICE_FAILED_REPORT_DATABASE,
                DatabaseFactory.getDefaultDatabase(context, FailedReportDatabase.class));
    }

    private void initConfig() {
        // Copies the configured agent status into AgentState's shared instance.
        int status = getApplicationManager().getConfig().getAgentStatus();
        AgentState.getInstance().setStatus(status);

        getServerSession().initPermissions();

        // The path mapper object and server type mapper array from raw resources are handed to the
        // server session together.
        JSONObject pathObj = CommonUtils2.readRawResourceJsonObject(context, R.raw.path_mapper);
        JSONArray array = CommonUtils2.readRawResourceJsonArray(context, R.raw.server_type_mapper);
        getServerSession().storeAgentObject(array, pathObj);

        // Registered here once per manager; close() unregisters it.
        registerConnectivity();

        // Posts the first failed-report run at once when the feature is enabled.
        scheduleFailedReportSync();
    }

    private BroadcastReceiver connectivityReceiver;

    private void unregisterConnectivity() {
        context.unregisterReceiver(connectivityReceiver);
    }

    private void registerConnectivity() {
        // The receiver object is built once and reused if registration runs again, and its
        // isFirstEvent flag then stays false.
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                boolean isFirstEvent = true;

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        // The first event arrives right after registering and is skipped.
                        if (isFirstEvent) {
                            isFirstEvent = false;
                            return;
                        }
                        if (getServerSession().getLoadingStatus() != 1) {
                            Log.d("hy isNetwork", isNetworkAvailable() + "");
                            isNetworkAvailable();
                        }
                    } else if (ACTION_CHECK_LATEST_VERSION.equals(action)) {
                        // Reacts only when the extra "action" names the check-latest-version task,
                        // removing the BroadcastReceiver component that startUpdateCheck()
                        // registered.
                        if ("com.calbelix.update.ACTION_CHECK_LATEST_VERSION_TASK".equals(intent.getStringExtra("action"))) {
                            getUpdateManager().getConfig().unregisterComponent(BroadcastReceiver.class);
                            // The periodic checks' notices are suppressed again, as updateCheck() set them.
                            getUpdateManager().getConfig().setNotifyEnabled(false);
                        }
                    }
                }
            };

        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_CHECK_LATEST_VERSION);
        // Since API 33 a receiver of app broadcasts must say whether other apps may send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older versions instead limit senders with a permission named after the package.
            context.registerReceiver(connectivityReceiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public TestAgent getTestAgent() {
        // Each service getter casts the value found under the key that initServices (or
        // initUpdate) stored it with.
        return (TestAgent) registry.getValue(SERVICE_TEST_AGENT);
    }

    @Override
    public NetworkService getSystemManager() {
        return (NetworkService) registry.getValue(SERVICE_SYSTEM_MANAGER);
    }

    @Override
    public ServerSessionService getServerSession() {
        return (ServerSessionService) registry.getValue(SERVICE_SERVER_SESSION);
    }

    @Override
    public ToolUtils getToolUtils() {
        return (ToolUtils) registry.getValue(SERVICE_TOOL_UTILS_MANAGER);
    }

    @Override
    public ApplicationManager getApplicationManager() {
        return (ApplicationManager) registry.getValue(SERVICE_APPLICATION_MANAGER);
    }

    @Override
    public UpdateManager getUpdateManager() {
        // Holds nothing until initUpdate(Activity) runs; updateCheck() handles that case by only
        // logging.
        return (UpdateManager) registry.getValue(SERVICE_UPDATE_MANAGER);
    }

    @Override
    public FailedReportDao getFailedReportDao() {
        // The database wrapper is what is stored; the DAO is taken from its get() result on every
        // call.
        return ((DatabaseFactory.Database) registry.getValue(SERVICE_FAILED_REPORT_DATABASE))
                .get().failedReportDao();
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return registry;
    }

    @Override
    public void initUpdate(Activity activity) {
        // Replaces any earlier update manager, then configures and starts it.
        registry.putService(SERVICE_UPDATE_MANAGER, UpdateManager.UpdateManagerFactory.getInstanceForActivity(activity));

        updateCheck();
    }

    @Override
    public void sendReport(int reportType) {
        sendReport(reportType, null);
    }

    @Override
    public void sendReport(int reportType, JSONArray report) {
        // Each report is stamped with the system manager's last-update time, as uploadJson and
        // uploadJsonArray also do.
        long reportTime = getSystemManager().getLastUpdate();
        getServerSession().reportClientLog(reportType,report,reportTime,null);
    }

    @Override
    public boolean checkSession() {
        JSONObject session = getServerSession().getAaaInfo();
        if (session != null) {
            session.optLong("bandwidth_bits", -1L);
        }
        return true;
    }

    @Override
    public boolean isNetworkAvailable() {
        // Checks run in order. A connected active network counts as available outright. Next
        // comes agent status 1 with the network card up and a preferred IP, then the active
        // network's connected state, and finally a reachability probe to a public host.
        if (getSystemManager().isNetworkConnected()) return true;
        // Reads the config through the shared instance rather than this object, so ManagerHolder
        // must already hold a manager.
        ApplicationConfig config = ManagerHolder.requireInstance().getApplicationManager().getConfig();
        boolean networkAvailable = config.getAgentStatus() == 1 &&
                SystemManager.isNCardUp() && !TextUtils.isEmpty(SystemManager.getInstance().getPreferredIp());
        if (!networkAvailable) {
            NetworkInfo networkInfo = getSystemManager().getActiveNetwork();
            networkAvailable = networkInfo != null && networkInfo.isConnected();
            if (!networkAvailable) {
                // Reached only when both earlier checks fail; the probe runs on the calling
                // thread.
                networkAvailable = NetworkProbeUtil.isReachable("www.baidu.com");
            }
        }
        return networkAvailable;
    }

    @Override
    public long getBandwidth() {
        // Unset values fall back to 0L here, to "" in getDestIps and getDestNames, and to "0" in
        // getReferenceState.
        return registry.getValueOr(BANDWIDTH, 0L);
    }

    @Override
    public void setBandwidth(long bandwidth) {
        registry.putValue(BANDWIDTH, bandwidth);
    }

    @Override
    public String getDestIps() {
        return registry.getValueOr(DEST_IPS, "");
    }

    @Override
    public void setDestIps(String destIps) {
        registry.putValue(DEST_IPS, destIps);
    }

    @Override
    public void setReferenceState(String state) {
        registry.putValue(REFERENCE_STATE, state);
    }

    @Override
    public String getReferenceState() {
        return registry.getValueOr(REFERENCE_STATE, "0");
    }

    @Override
    public String getDestNames() {
        return registry.getValueOr(DEST_NAMES, "");
    }

    @Override
    public void setDestNames(String destNames) {
        registry.putValue(DEST_NAMES, destNames);
    }

    @Override
    public boolean isForeignServer() {
        // Server type 2 marks the foreign server and 1 (isBaseServer) the base server; any other
        // value makes both false.
        return ManagerHolder.requireInstance().getApplicationManager().getConfig().getServerType() == 2;
    }

    @Override
    public boolean isBaseServer() {
        return ManagerHolder.requireInstance().getApplicationManager().getConfig().getServerType() == 1;
    }

    @Override
    public void addTest(Test test) {
        tests.add(test);
    }

    @Override
    public void removeTest(Test test) {
        // The index advances only when nothing was removed, so every occurrence of the same object
        // is removed, adjacent ones included.
        for (int i = 0; i < tests.size(); ) {
            Test item = tests.get(i);
            if (test == item) {
                tests.remove(i);
            } else {
                i++;
            }
        }
    }

    @Override
    public <T> void putSetting(String key, T value) {
        getApplicationManager().getConfig().put(key, value);
    }

    @Override
    public <T> T getSetting(String key, T defValue) {
        // Reads from the application config, the same store putSetting writes to.
        return getApplicationManager().getConfig().getWithFallback(key, defValue);
    }

    @Override
    public void uploadJson(JSONObject params, TaskCallback callback) {
        long reportTime = getSystemManager().getLastUpdate();
        getServerSession().reportWebTest(params, reportTime,callback);
    }

    @Override
    public void uploadJsonArray(JSONArray jsonArray, TaskCallback callback) {
        long reportTime = getSystemManager().getLastUpdate();
        getServerSession().reportSpeedResult(jsonArray, reportTime,callback);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void switchServer(String url, final TaskCallback callback) {
        // The url is persisted before the config load starts.
        setDefaultServer(url);
        loadServerConfig(callback);
    }

    @Override
    public void setDefaultServer(String url) {
        // Stored under "defaultServer", which getDefaultServerUrl() reads back only while
        // "isUsePersistServer" is true.
        putSetting("defaultServer", url);
        getServerSession().removeConfig(url);
    }

    @Override
    public String getBaseServerUrl() {
        return getServerSession().getString("baseServerUrl");
    }

    @Override
    public String getForeignServerUrl() {
        return getServerSession().getString("foreignServerUrl");
    }

    @Override
    public void applyConfig(NetConstants.AppType appType) {
        // Sets a static code on NetConstants, so it applies process-wide, not only to this
        // manager.
        NetConstants.appType = appType.code;
    }

    @Override
    public void setApiKey(String apiKey) {
        registry.putValue(API_KEY, apiKey);
    }

    @Override
    public boolean isRegistered() {
        return getServerSession().isVerifyCodeEnabled();
    }

    @Override
    public String getApiKey() {
        return (String) registry.getService(API_KEY);
    }

    @Override
    public boolean isConnected() {
        return getServerSession().isServerConnected();
    }

    @Override
    public void startUpdateCheck() {
        // Does nothing while disconnected. Needs initUpdate(Activity) first, since
        // getUpdateManager() is null before that. The component is marked important before the
        // check starts, and notices are let through (updateCheck() suppresses them) until its result.
        if (getServerSession().isServerConnected()) {
            getUpdateManager().getConfig().setNotifyEnabled(true);
            getUpdateManager().getConfig().registerComponent(BroadcastReceiver.class, ACTION_CHECK_LATEST_VERSION);
            getUpdateManager().getConfig().setComponentImportant(BroadcastReceiver.class, true);
            getUpdateManager().checkLatestVersion();
        }
    }

    @Override
    public String getSystemId() {
        return getApplicationManager().getConfig().getSystemId();
    }

    @Override
    public String getServerUrl() {
        return getApplicationManager().getConfig().getDefaultServer();
    }

    @Override
    public String getDefaultServerUrl() {
        String defaultServer = getApplicationManager().getConfig().getDefaultServer();
        // Example: with isUsePersistServer false, the configured default is returned even after
        // setDefaultServer(url); with it true, the persisted url wins, or the configured default
        // when none was stored.
        if (ManagerHolder.requireInstance().getSetting("isUsePersistServer", false)) {
            defaultServer = ManagerHolder.requireInstance().getSetting("defaultServer", defaultServer);
        }
        return defaultServer;
    }

    @Override
    public String getReferenceName() {
        // Asks the agent for type 1 references and returns the first entry's "name"; an unparsable
        // or empty array, or a first entry that is not an object, yields "".
        String str = getTestAgent().getReferences(1);
        JSONArray references = JsonUtils.parseArray(str);
        if (references != null && references.length() > 0) {
            JSONObject obj = references.optJSONObject(0);
            return obj != null ? obj.optString("name") : "";
        }
        return "";
    }

    @Override
    public String getAllReferences() {
        // All references (type 3), the raw string, unparsed.
        return getTestAgent().getReferences(3);
    }

    @Override
    public void loadServerConfig(final TaskCallback callback) {
        try {
            getServerSession().loadServerConfig(new TaskCallback() {
                @Override
                public void onTaskComplete(Task task, Bundle result) {
                    // No check on status follows: the agent is configured even when loading
                    // failed, and a missing "server_config_hello" is passed as an empty object.
                    final boolean status = result.getBoolean("result_success", false);
                    JSONObject hello = getServerSession().getConfigStore().getServerConfig("server_config_hello");
                    if (hello == null) {
                        hello = new JSONObject();
                    }
                    getTestAgent().setAgentConfig(hello.toString());
                    getTestAgent().getAgentServiceConfig().setServerAddress(getBaseServerUrl());
                    // An agent already registered is shut down from the server here, before
                    // autoRegister() may register it again with the new settings.
                    if (getTestAgent().isServerRegistered()) {
                        getTestAgent().shutdownFromServer();
                    }
                    getSystemManager().setNetIp(getServerSession().getServerHello("client").optString("hostIp", ""));
                    getSystemManager().setAttributionArea(getLocationDescription());
                    autoRegister();
                    updateCheck();
                    // Listeners get ACTION_SERVER_CONNECT_CHANGED with "status" set to "success"
                    // or "failed" before the caller's callback runs.
                    Intent intent = new Intent(ACTION_SERVER_CONNECT_CHANGED);
                    intent.putExtra("status", status ? "success" : "failed");
                    context.sendBroadcast(intent);

                    notifyCallback(task, status, result, callback);
                }
            });
        } catch (Exception e) {
            // If starting the load throws, the same failed broadcast is sent and the callback gets
            // result_success false, a new Bundle and a null task.
            Logger.warn(TAG, e.getMessage());
            Intent intent = new Intent(ACTION_SERVER_CONNECT_CHANGED);
            intent.putExtra("status", "failed");
            context.sendBroadcast(intent);
            notifyCallback(null, false, null, callback);
        }
    }

    @Override
    public void submitTestData(String host, final String user, String password, final TaskCallback callback) {
        // Whatever the outcome, the device id in the response (or "") is copied to the agent
        // before the callback runs.
        getServerSession().loginUser(host, user, password, new TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle param) {
                boolean result = param.getBoolean("result_success", false);
                storeDeviceId(param);
                notifyCallback(task, result, param, callback);
            }
        });
    }

    @Override
    public void submitTestDataWithId(String identifier, String host, String user, final TaskCallback callback) {
        ApplicationConfig config = getApplicationManager().getConfig();
        // Uses the configured "systemIdentification" value, "" if unset.
        String ksid = config.getWithFallback("systemIdentification", "");
        getServerSession().loginByJwt(ksid, identifier, host, user, new TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle param) {
                boolean result = param.getBoolean("result_success", false);
                storeDeviceId(param);
                notifyCallback(task, result, param, callback);
            }
        });
    }

    @Override
    public void submitReport(String testResult, final TaskCallback callback) {
        // Like the login paths, stores the device id from the result Bundle before notifying.
        getServerSession().downloadFile(testResult, new ServerSessionService.StreamCallback() {
            @Override
            public void onStreamResult(Task task, Bundle param, InputStream stream) {
                boolean result = param.getBoolean("result_success", false);
                storeDeviceId(param);
                notifyCallback(task, result, param, callback);
            }
        });
    }

    private void storeDeviceId(Bundle param) {
        final String deviceId = param.getString("agent_web_device_id", "");
        getTestAgent().getAgentServiceConfig().setWebDeviceId(deviceId);
    }

    @Override
    public void close() {
        // Both runnables check this flag, so neither reposts once it is set.
        closed = true;
        unregisterConnectivity();
        handler.removeCallbacks(gcRunnable);
        handler.removeCallbacks(failedReportRunnable);
        // Each registered service is closed, the update manager included if initUpdate stored one.
        for (Releasable service : registry.getAllServices()) {
            service.close();
        }
        // The next ManagerHolder.getInstance call builds a new manager instead of returning this
        // one.
        ManagerHolder.reset();
    }

    /**
     * Does nothing without a callback. Otherwise it reuses param or makes a new Bundle and
     * overwrites "result_success" with result, so the callback sees the boolean decided by the
     * caller of this method.
     */
    public static void notifyCallback(Task task, boolean result, Bundle param, TaskCallback callback) {
        if (callback != null) {
            param = param == null ? new Bundle() : param;
            param.putBoolean("result_success", result);
            callback.onTaskComplete(task, param);
        }
    }

    /**
     * Points checks and downloads at the session's "url_check_update" address, names the
     * application by the system id and starts with notices off; startUpdateCheck() turns them on
     * for a requested check.
     */
    private void updateCheck() {
        if (getUpdateManager() != null) {
            ServerSessionService serverSession = getServerSession();
            String url = serverSession.getUrl("url_check_update");
            UpdateManager.UpdateConfig config = getUpdateManager().getConfig();
            config.setApplicationName(getSystemId());
            config.setCheckAddress(url);
            config.setDownloadAddress(url);
            config.enableAutoInstall();
            config.disableMediumDownload();
            config.setNotifyEnabled(false);
            getUpdateManager().start();
        } else {
            Logger.info(TAG, "Update service has not been initialized!");
        }
    }

    @Override
    public String getLocationDescription() {
        // Example: location name "X" and operator short name "Y" give "X Y"; with only the
        // operator the result starts with a space, and with neither it is "".
        JSONObject clientObj = getServerSession().getServerHello("client");
        StringBuilder locationDescription = new StringBuilder();
        JSONObject location = clientObj.optJSONObject("location");
        if (location != null) {
            locationDescription.append(location.optString("name", ""));
        }
        JSONObject operate = clientObj.optJSONObject("operator");
        if (operate != null) {
            locationDescription.append(" ").append(operate.optString("shortName", ""));
        }

        return locationDescription.toString();
    }

    @Override
    public boolean validateEnvironment() {
        // Both checks go through the shared instance; the network check comes first, so an offline
        // device shows only the network message.
        if (!ManagerHolder.requireInstance().isNetworkAvailable()) {
            Toast.makeText(context, ResourceLoader.getString("net_error"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!ManagerHolder.requireInstance().isConnected()) {
            Toast.makeText(context, ResourceLoader.getString("server_reset_info"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    protected void saveSession(JSONObject session) {
        // A null session is stored as an empty object.
        session = session == null ? new JSONObject() : session;
        getServerSession().setAaaInfo(session);
    }

    @Override
    public JSONObject getCurrentSession() {
        return getSession(false);
    }

    @Override
    public JSONObject getSession(boolean create) {
        JSONObject session = getServerSession().getAaaInfo();
        // Creates a session only when asked; getCurrentSession() passes false and so may return
        // null.
        if (session == null && create) {
            session = new JSONObject();
            getServerSession().setAaaInfo(session);
        }
        return session;
    }


    @Override
    public Preferences getAppPreferences() {
        return Preferences.PreferenceFactory.get(context);
    }

    @Override
    public Preferences getSettings() {
        return Preferences.PreferenceFactory.getNamed("settings");
    }

    /**
     * Deletes the oldest records until at most "failedReportDatabaseMaxCount" (default 100)
     * remain. Example: 130 records with the default limit give 30 deleteOldest calls; 80 records
     * delete nothing.
     */
    private void trimFailedReports() {
        FailedReportDao dao = getFailedReportDao();
        List<FailedReport> reports = dao.allRecords();
        if (reports == null) return;
        long maxCount = getSettings().getLong("failedReportDatabaseMaxCount", 100L);
        long size = reports.size() - maxCount;
        if (size <= 0) return;
        while (size-- > 0) {
            dao.deleteOldest();
        }
    }

    private void doSyncFailedReports(final TaskCallback callback) {
        // 最大记录数
        final long maxCount = getSettings().getLong("failedReportDatabaseMaxCount", 100L);
        // 获取失效期
        final long maxLifetime = getSettings().getLong("failedReportDatabaseTimeout", 30 * 24 * 60 * 60 * 1000L);
        // Everything below runs on a new thread, keeping database and upload work off the main
        // thread; the callback may run on this worker thread.
        new Thread() {
            public void run() {
                trimFailedReports();
                long now = System.currentTimeMillis();
                // Skips the sync when less than the sync period has passed since the stored
                // "failedReportDatabaseSyncNow" time. Example: with the one-hour default and a
                // stored 0, any current clock time passes.
                long last = getSettings().getInt("failedReportDatabaseSyncNow", 0);
                long interval = getSettings().getLong("failedReportDatabaseSyncPeriod", 60 * 60 * 1000L);
                if ((now - last) < interval) {
                    return;
                }
                now = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                FailedReportDao dao = getFailedReportDao();
                final List<FailedReport> reports = dao.allRecords();
                // A record is deleted when older than maxLifetime (default 30 * 24 * 60 * 60 *
                // 1000 = 2,592,000,000 ms, 30 days), when its result is empty, or when it decrypts
                // to an empty array; the rest are merged into one array.
                for (FailedReport report : reports) {
                    if ((now - report.getReportTime()) > maxLifetime) {
                        // 需要检查记录是否过期
                        dao.delete(report);
                        continue;
                    }
                    String result = report.getTestResult();
                    if (TextUtils.isEmpty(result)) {
                        dao.delete(report);
                        continue;
                    }
                    result = EncryptUtils.decrypt(result);
                    JSONArray temp = JsonUtils.parseArray(result);
                    if (JsonUtils.isEmptyArray(temp)) {
                        dao.delete(report);
                        continue;
                    }
                    JsonUtils.appendAll(array, temp);
                }
                final int length = array.length();
                // With nothing to upload, a callback gets success and sync_size 0, and no request
                // is sent.
                if (length <= 0) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("result_success", true);
                        bundle.putInt("sync_size", 0);
                        callback.onTaskComplete(null, bundle);
                    }
                    return;
                }
                uploadJsonArray(array, new TaskCallback() {
                    @Override
                    public void onTaskComplete(Task task, Bundle param) {
                        // 同步完毕后, 进行数据清理
                        boolean result = param.getBoolean("result_success", false);
                        if (!result) {
                            // 同步失败, 只保留最新的记录
                            long count = length - maxCount;
                            while (count-- > 0) {
                                dao.deleteOldest();
                            }
                        } else {
                            // A successful upload clears the stored records.
                            dao.deleteAll();
                        }
                        // sync_size counts merged entries uploaded, not records.
                        param.putInt("sync_size", array.length());
                        notifyCallback(task, result, param, callback);
                    }
                });
            }
        }.start();
    }

    @Override
    public void scheduleFailedReportSync() {
        // Removing first leaves at most one pending run, so repeated calls do not start parallel
        // loops.
        handler.removeCallbacks(failedReportRunnable);
        boolean enable = getApplicationManager().getConfig().isFailedReportEnabled();
        // The "settings" value, when present, overrides the config flag, as in the runnable.
        enable = getSettings().getBoolean("failedReportDatabaseEnable", enable);
        if (enable) {
            handler.post(failedReportRunnable);
        }
    }

    @Override
    public void syncFailedReports(TaskCallback callback) {
        doSyncFailedReports(callback);
    }

    /**
     * Registers the agent without user action only when the auto-assist setting is on, the last
     * login user string contains the base server url, and a device id is stored with that user
     * string as key.
     */
    private void autoRegister() {
        Preferences settings = getSettings();
        final boolean assist = settings.getBoolean("isSystemAutoAssistSetChecked", false);
        if (!assist) {
            Logger.info(TAG, "It is not permitted to auto register agent!");
            return;
        }
        final String serverUrl = getBaseServerUrl();
        final String user = settings.getString("lastLoginUser", "");
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(user) || !user.contains(serverUrl)) {
            Logger.info(TAG, "There is no last login info to register agent!");
            return;
        }

        final String deviceId = settings.getString(user, "");
        if (TextUtils.isEmpty(deviceId)) {
            Logger.info(TAG, "There is no device id to register agent!");
            return;
        }

        final String nickName = settings.getString("lastLoginUserNickName", "");
        // Nickname, server address and device id are set before register2Server(), which runs on
        // the current thread.
        getServerSession().setConfig("agent_nick_name", nickName);
        getTestAgent().getAgentServiceConfig().setServerAddress(serverUrl);
        getTestAgent().getAgentServiceConfig().setWebDeviceId(deviceId);
        // Traffic counters are reset before registering.
        TrafficMonitor.reset();
        boolean result = getTestAgent().register2Server();
        Logger.info(TAG, "Auto register agent to server " + (result ? "success!" : "failed!")
                + " user: " + user + ", deviceId: " + deviceId);
    }
}
