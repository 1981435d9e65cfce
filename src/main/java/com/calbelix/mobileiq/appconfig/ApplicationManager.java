/*
 * Declares the way in to the application configuration: a lazily built process-wide manager, the
 * key names used in the config JSON, and the ApplicationConfig read interface. getInstance builds
 * ApplicationManagerImpl with the Context of the first call. Later calls get that same manager,
 * whatever Context they pass. reset drops it, so the next getInstance reads the config resource
 * again; ApplicationManagerImpl.close calls reset.
 */
package com.calbelix.mobileiq.appconfig;

import android.content.Context;

import com.calbelix.common.Releasable;

import java.util.Set;

import org.json.JSONArray;

public interface ApplicationManager extends Releasable {
    ApplicationConfig getConfig();

    void setConfig(String json);

    class ApplicationManagerFactory {
        private static ApplicationManager instance;

        /**
         * Synchronized so two first calls can't build two managers.
         */
        public static synchronized ApplicationManager getInstance(Context context) {
            if (instance == null) {
                instance = new ApplicationManagerImpl(context);
            }
            return instance;
        }

        /**
         * Package-private, so callers outside this package release the manager through close
         * instead.
         */
        static void reset() {
            instance = null;
        }
    }

    interface ConfigKeys {
        /**
         * KEY_BASE and KEY_MODULE name the two top-level sections that ApplicationConfigImpl
         * reads; package, items and the item keys live inside the module section.
         */
        String KEY_BASE = "base";
        String KEY_APPLICATION = "application";
        String KEY_APPLICATION_NAME = "applicationName";
        String KEY_SYSTEM_IDENTIFICATION = "systemIdentification";
        String KEY_DEFAULT_SERVER = "defaultServer";
        String KEY_USE_PERSIST_SERVER = "isUsePersistServer";
        String KEY_AAA_INFO_LEVEL = "aaaInfoLevel";
        String KEY_SERVER_VERSION = "serverVersion";
        String KEY_DEVICE_DISTRIBUTION = "deviceDistribution";
        String KEY_COPY_RIGHT = "copyRight";
        String KEY_DEFAULT_ACTIVITY = "defaultActivity";
        String KEY_FAILED_REPORT_ENABLED = "failedReportEnabled";
        String KEY_SERVER_LIST = "serverList";
        String KEY_AGENT_STATUS = "agentStatus";
        String KEY_SERVER_TYPE = "serverType";
        String KEY_ETHERNET_CONNECT = "ethernetConnect";
        String KEY_NAME = "name";

        String KEY_URL = "url";
        String KEY_SERVER = "server";
        String KEY_SERVER_IP = "serverIP";
        String KEY_APPLICATION_TYPE = "applicationType";
        String KEY_MODULE = "module";
        String KEY_PACKAGE = "package";
        String KEY_ITEMS = "items";
        /**
         * Same string as KEY_NAME; this one is read from each module item.
         */
        String KEY_ITEM_NAME = "name";
        String KEY_TITLE = "title";
        String KEY_ENABLE = "enable";
        String KEY_ORDER = "order";
        String KEY_ICON = "icon";
        String KEY_ACTIVITY = "activity";
        String KEY_PARAM = "param";
    }

    interface ApplicationConfig extends ConfigKeys {
        String PREFERENCE_CONFIG = "preference_config";

        int STATE_INIT=0;
        int STATE_READY=1;
        int STATE_ERROR=2;
        <T> T get(String key);

        void put(String key, Object value);

        <T> T getWithFallback(String key, T defaultValue);

        <T> T getBase(String key);

        <T> T getBaseOrDefault(String key, T defaultValue);

        /**
         * ApplicationConfigImpl returns copies here. getModule returns the stored module, so
         * changes to that module's params map are visible to later calls.
         */
        Set<Module> getModules();

        Module getModule(String name);

        /**
         * In ApplicationConfigImpl these base readers return "", 0 or false when the key is absent
         * or holds a value of another type.
         */
        String getApplicationName();

        String getDefaultServer();

        int getAaaInfoLevel();

        String getServerVersion();

        int getDeviceDistribution();

        String getCopyRight();

        String getDefaultActivity();

        boolean isFailedReportEnabled();

        /**
         * Null when the list is absent.
         */
        JSONArray getServerList();

        /**
         * 1 when the tests run over the box's wired network card, else 0.
         */
        int getAgentStatus();

        /**
         * 1 for the base server, 2 for the foreign server.
         */
        int getServerType();

        /**
         * The system identification, or the application name when none is configured.
         */
        String getSystemId();

        /**
         * 1 when a wired connection counts as the device's network, as the home screen's network
         * info reads it, else 0.
         */
        int getEthernetConnect();
    }
}
