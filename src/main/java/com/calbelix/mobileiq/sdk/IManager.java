/*
 * Declares the SDK's central manager contract: session and server settings, test-agent and update
 * wiring, report upload and failed-report sync, and the keys its registry uses. ManagerHolder
 * hands out one shared implementation, built on the first getInstance(Context) call;
 * requireInstance() only returns what that call already built. Services and runtime values are
 * kept in a ServiceRegistry under the SERVICE_* and param keys declared here, and callers reach
 * them through the typed getters. Closing the manager (it is Releasable) closes those services and
 * clears the shared instance.
 */
package com.calbelix.mobileiq.sdk;

import android.app.Activity;
import android.content.Context;

import com.calbelix.common.Releasable;
import com.calbelix.common2.NetConstants;
import com.calbelix.mobileiq.appconfig.ApplicationManager;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.room.dao.FailedReportDao;
import com.calbelix.mobileiq.task.Task.TaskCallback;
import com.calbelix.ndk.test.Test;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.network.NetworkService;
import com.calbelix.preference.Preferences;
import com.calbelix.startup.ToolUtils;
import com.calbelix.update.UpdateManager;
import com.calbelix.util.Logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IManager extends Releasable {
    /* Constants. */
    public static final long DEFAULT_TIMEOUT = 30 * 1000L;

    /* Manager service keys. */
    public static final String SERVICE_TEST_AGENT = "service_test_agent";
    /**
     * No update manager is stored under this key until initUpdate(Activity) runs.
     */
    public static final String SERVICE_UPDATE_MANAGER = "service_update_manager";
    public static final String SERVICE_SERVER_SESSION = "service_server_session";
    public static final String SERVICE_SYSTEM_MANAGER = "service_system_manager";
    public static final String SERVICE_TOOL_UTILS_MANAGER = "service_tool_utils_manager";
    public static final String SERVICE_APPLICATION_MANAGER = "service_application_manager";
    /**
     * ManagerImpl stores the failed-report database wrapper under this key, and
     * getFailedReportDao() casts the stored value to DatabaseFactory.Database.
     */
    public static final String SERVICE_FAILED_REPORT_DATABASE = "service_failed_report_database";

    /* Manager component keys and api key.*/
    public static final String API_KEY = "com.calbelix.mobileiq.sdk.API_KEY";

    /* Manager param keys. */
    public static final String BANDWIDTH = "bandwidth";
    /**
     * In ManagerImpl, unset DEST_IPS and DEST_NAMES read back as "", REFERENCE_STATE as "0" and
     * BANDWIDTH as 0L.
     */
    public static final String DEST_IPS = "destips";
    public static final String DEST_NAMES = "destnames";
    public static final String REFERENCE_STATE = "referencestate";
    public static final String APPLICATION_NAME = "application_name";

    /* Broadcast action. */
    public static final String ACTION_CHECK_LATEST_VERSION = "com.calbelix.mobileiq.action.ACTION_CHECK_LATEST_VERSION";

    /* Constants. */
    public static final long SIZE_LIMIT = 50 * 1000 * 1000L;

    //server connection status change
    String ACTION_SERVER_CONNECT_CHANGED = "com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED";

    /**
     * Holds the single shared manager. getInstance is synchronized, so concurrent first calls
     * build only one ManagerImpl; the field is volatile, so requireInstance, which takes no lock,
     * sees the instance once it is published.
     */
    public static class ManagerHolder {
        private static final String TAG = "IManager" + ".Stub";
        private static volatile IManager instance;

        /**
         * Later calls return the existing instance and ignore their context argument.
         */
        public synchronized static IManager getInstance(Context context) {
            if (instance == null) {
                instance = new ManagerImpl(context);
            }
            return instance;
        }

        /**
         * Never creates the manager: before the first getInstance call, or after reset, it logs an
         * error and returns null, so getInstance must have run first.
         */
        public static IManager requireInstance() {
            IManager current = instance;
            if (current == null) {
                Logger.error(TAG, "Manager is not initialized! You should call method \"asInterface(Context)\" to initialize it!");
            }
            return current;
        }

        /**
         * Drops the shared instance.
         */
        static void reset() {
            // ManagerImpl.close() calls this, so the next getInstance(Context) builds a new
            // manager.
            instance = null;
        }
    }

    /**
     * ManagerImpl.close() closes each entry returned by getAllServices(), so putService hands
     * ownership of the service's release to the manager.
     */
    public interface ServiceRegistry extends Releasable {
        /**
         * Put component or service implementation with its key.
         */
        public void putService(String key, Releasable service);

        public Object getService(String key);

        public List<Releasable> getAllServices();

        public void putValue(String key, Object value);

        public Object getValue(String key);

        /**
         * ManagerImpl's value getters use this with their defaults, for example getBandwidth()
         * passes 0L.
         */
        public <T> T getValueOr(String key, T defaultValue);

        public Object getCachedValue(String key);

    }

    /**
     * Source-only marker annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Placeholder {
    }

    /**
     * Source-only marker annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Marker {
    }

    /**
     * Source-only annotation listing "NetConstants.AppType"s.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.ANNOTATION_TYPE})
    public @interface TypeList {
        // Empty by default.
        NetConstants.AppType[] types() default {};
    }

    boolean checkSession();

    boolean isNetworkAvailable();

    long getBandwidth();

    void setBandwidth(long speed);

    String getDestIps();

    void setDestIps(String destIps);

    void submitReport(String result, TaskCallback callback);

    /**
     * @return The client's location name followed by the operator's short name.
     */
    String getLocationDescription();

    Preferences getAppPreferences();

    JSONObject getCurrentSession();

    /**
     * In ManagerImpl, autoCreate true with no stored session stores and returns a new empty
     * JSONObject; with false the result may be null.
     */
    JSONObject getSession(boolean autoCreate);

    void setReferenceState(String state);

    String getReferenceState();

    ToolUtils getToolUtils();

    TestAgent getTestAgent();

    ApplicationManager getApplicationManager();

    NetworkService getSystemManager();

    ServerSessionService getServerSession();

    UpdateManager getUpdateManager();

    FailedReportDao getFailedReportDao();

    ServiceRegistry getServiceRegistry();

    String getDestNames();

    void setDestNames(String destNames);

    Context getContext();

    /* Manager methods.*/
    boolean validateEnvironment();
    /**
     * ManagerImpl reports the outcome through callback, with the boolean "result_success" set in
     * the Bundle.
     */
    void submitTestData(String account, String password, String verifyCode, TaskCallback callback);
    void loadServerConfig(TaskCallback callback);// load server config
    boolean isRegistered();

    /**
     * Persists the given url as default server and passes it to the server session.
     *
     * @param url
     */
    void setDefaultServer(String url);

    /**
     * If the value of setting "isUsePersistServer" equals to "true", the persisted default server is returned,
     * otherwise the configured server url.
     */
    String getDefaultServerUrl();

    Preferences getSettings();

    String getServerUrl();

    void setApiKey(String apiKey);

    String getApiKey();

    /**
     * Stores url as the default server, then reloads the server config; callback receives the load
     * result.
     */
    void switchServer(String url, TaskCallback callback);

    String getBaseServerUrl();

    String getForeignServerUrl();

    /**
     * In ManagerImpl, server type 2 means foreign and 1 means base; any other type makes both
     * checks false.
     */
    boolean isForeignServer();

    boolean isBaseServer();

    void applyConfig(NetConstants.AppType type);

    boolean isConnected();

    void startUpdateCheck();

    /**
     * Must run before startUpdateCheck(), which uses the update manager stored here.
     */
    void initUpdate(Activity activity);

    void sendReport(int reportType);

    void sendReport(int reportType, JSONArray report);

    String getReferenceName();

    String getAllReferences();

    <T> void putSetting(String key, T value);

    <T> T getSetting(String key, T defaultValue);

    /**
     * Restarts the periodic failed-report sync, or leaves it stopped when the feature is disabled.
     */
    void scheduleFailedReportSync();

    void syncFailedReports(TaskCallback callback);

    void submitTestDataWithId(String identifier, String password, String verifyCode, TaskCallback callback);

    void uploadJson(JSONObject json, TaskCallback callback);

    void uploadJsonArray(JSONArray jsonArray, TaskCallback callback);

    void addTest(Test test);

    void removeTest(Test test);

    String getSystemId();
}
