/*
 * Holds the application configuration read from a JSON text: its "base" object is merged into
 * baseConfig and each object in module.items becomes a Module. The constructors and reload both
 * pass the text through parseConfig and then applyConfig. reload first empties the modules and the
 * base keys, so the new text replaces the old one. Typed base readers go through getBaseOrDefault,
 * while get and getWithFallback look in defaultConfig first and then in the settings preferences.
 * put writes a value into defaultConfig and into the settings, then posts it through
 * EventBusHelper under its key.
 */
package com.calbelix.mobileiq.appconfig;

import android.os.Bundle;

import com.calbelix.common.Copyable;
import com.calbelix.common.Releasable;
import com.calbelix.event.EventBusHelper;
import com.calbelix.mobileiq.appconfig.ApplicationManager.ApplicationConfig;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.preference.Preferences.PreferenceFactory;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class ApplicationConfigImpl implements Copyable, Releasable, ApplicationConfig {

    private static final String TAG = "ApplicationConfigImpl";
    /**
     * Filled by applyConfig and emptied by reload and close; getModules hands out copies, and
     * getModule hands out the stored object.
     */
    private Set<Module> modules = new HashSet<>();
    private JSONObject baseConfig = new JSONObject();
    /**
     * Starts as a JSONObject of every entry the default preference store's getAll returns. put
     * adds keys here, and get checks it before the settings preferences. reload leaves it
     * untouched, and copy does not carry it over.
     */
    private JSONObject defaultConfig = new JSONObject(PreferenceFactory.getDefault().getAll());

    /**
     * Delegates to copy instead of Object.clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Leaves the fields at their initial values; copy fills such an instance directly, and the
     * String constructor chains here before parsing.
     */
    private ApplicationConfigImpl() {

    }

    ApplicationConfigImpl(InputStream in) {
        // Reads the whole stream into one string, then parses it the same way the String
        // constructor does.
        this(CommonUtils2.readStreamLines(in));
    }

    ApplicationConfigImpl(String json) {
        this();
        // Text that doesn't parse becomes an empty object in parseConfig, which gives an instance
        // with no base keys and no modules.
        applyConfig(parseConfig(json));
    }

    /**
     * The value goes to three places in this order: defaultConfig in memory, the settings
     * preferences of the IManager instance, and an event posted under the key itself. That event's
     * Bundle carries the value as "result_content". A later get for the key finds it in
     * defaultConfig without reading the settings.
     */
    @Override
    public synchronized void put(String key, Object value) {
        JsonUtils.putValue(defaultConfig, key, value);
        CommonUtils2.putPreferenceValue(IManager.ManagerHolder.requireInstance().getSettings(), key, value);
        Bundle bundle = new Bundle();
        CommonUtils2.putBundleValue(bundle, "result_content", value);
        EventBusHelper.postStickyEvent(key, bundle);
    }

    @Override
    public synchronized <T> T get(String key) {
        return getWithFallback(key, null);
    }

    /**
     * defaultConfig wins, and the settings preferences are read (with defaultValue as their
     * fallback) only when defaultConfig has no value for the key. A ClassCastException while
     * reading falls back to the base section with the same default.
     */
    @Override
    public synchronized <T> T getWithFallback(String key, T defaultValue) {
        try {
            T value = (T) defaultConfig.opt(key);
            if (value == null) {
                return CommonUtils2.getPreferenceValue(IManager.ManagerHolder.requireInstance().getSettings(), key, defaultValue);
            }
            return value;
        } catch (ClassCastException e) {
            Logger.warn(TAG, String.valueOf(e));
            return getBaseOrDefault(key, defaultValue);
        }
    }

    @Override
    public synchronized <T> T getBase(String key) {
        return getBaseOrDefault(key, null);
    }

    @Override
    public synchronized <T> T getBaseOrDefault(String key, T defaultValue) {
        try {
            @SuppressWarnings("unchecked")
            T value = (T) baseConfig.opt(key);
            // A non-null default doubles as a type check. getAaaInfoLevel passes Integer 0, so a
            // stored 3 is returned, but a stored "3" or 3.5 gives 0. With a null default, as from
            // getBase, any stored value is returned.
            if (defaultValue != null && value != null && !defaultValue.getClass().isInstance(value)) return defaultValue;
            return value == null ? defaultValue : value;
        } catch (ClassCastException e) {
            Logger.warn(TAG, String.valueOf(e));
            return defaultValue;
        }
    }

    @Override
    public synchronized Set<Module> getModules() {
        // Copies keep a caller from changing the stored modules or their params maps through this
        // set.
        Set<Module> ret = new HashSet<>();
        for (Module module : modules)
            ret.add(module.copy());
        return ret;
    }

    @Override
    public synchronized Module getModule(String name) {
        for (Module m : modules) {
            // The stored instance is returned, so edits to its params map reach later reads; the
            // result is null when no module has that name.
            if (m.name.equals(name)) return m;
        }
        return null;
    }

    @Override
    public String getApplicationName() {
        return getBaseOrDefault(KEY_APPLICATION_NAME, "");
    }

    @Override
    public String getDefaultServer() {
        return getBaseOrDefault(KEY_DEFAULT_SERVER, "");
    }

    @Override
    public int getAaaInfoLevel() {
        return getBaseOrDefault(KEY_AAA_INFO_LEVEL, 0);
    }

    @Override
    public String getServerVersion() {
        return getBaseOrDefault(KEY_SERVER_VERSION, "");
    }

    @Override
    public int getDeviceDistribution() {
        return getBaseOrDefault(KEY_DEVICE_DISTRIBUTION, 0);
    }

    @Override
    public String getCopyRight() {
        return getBaseOrDefault(KEY_COPY_RIGHT, "");
    }

    @Override
    public String getDefaultActivity() {
        return getBaseOrDefault(KEY_DEFAULT_ACTIVITY, "");
    }

    @Override
    public boolean isFailedReportEnabled() {
        return getBaseOrDefault(KEY_FAILED_REPORT_ENABLED, false);
    }

    @Override
    public JSONArray getServerList() {
        // Null when serverList is absent or is not an array.
        return baseConfig.optJSONArray(KEY_SERVER_LIST);
    }

    /**
     * Read from the base section only: the manager asks for it while it is still being built.
     */
    @Override
    public int getAgentStatus() {
        return baseConfig.optInt(KEY_AGENT_STATUS, 0);
    }

    @Override
    public int getServerType() {
        // Defaults to 1 when serverType is absent or can't be read as an int.
        return baseConfig.optInt(KEY_SERVER_TYPE, 1);
    }

    @Override
    public String getSystemId() {
        String id = baseConfig.optString(KEY_SYSTEM_IDENTIFICATION, "");
        // An absent or empty systemIdentification falls back to the application name, which is
        // itself "" when unset.
        return id.isEmpty() ? getApplicationName() : id;
    }

    @Override
    public int getEthernetConnect() {
        return baseConfig.optInt(KEY_ETHERNET_CONNECT, 0);
    }

    synchronized void reload(String json) {
        // Clearing first stops base keys and modules that the new text no longer has from
        // surviving. defaultConfig is left alone, so values set through put stay.
        modules.clear();
        JsonUtils.clearKeys(baseConfig);
        applyConfig(parseConfig(json));
    }

    /**
     * The config should have a "module" object with an "items" array. Without them no modules are
     * loaded.
     */
    private void applyConfig(JSONObject cfg) {
        // An absent base object is passed to mergeInto as null.
        JsonUtils.mergeInto(baseConfig, cfg.optJSONObject(KEY_BASE));

        JSONObject module = cfg.optJSONObject(KEY_MODULE);
        if (module == null) return;
        // The package string is prefixed to every item's activity with no separator: "com.app" and
        // ".Main" give "com.app.Main". A missing package gives "", so the activity stays as
        // written.
        String pkg = module.optString(KEY_PACKAGE);

        JSONArray items = module.optJSONArray(KEY_ITEMS);
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries of items that are not JSON objects are skipped.
            if (item != null) {
                Module m = new Module();
                modules.add(m);

                // Missing fields take the optX defaults: order 0, text fields "", enable false.
                m.order = item.optInt(KEY_ORDER);
                m.icon = item.optString(KEY_ICON);
                m.name = item.optString(KEY_ITEM_NAME);
                m.title = item.optString(KEY_TITLE);
                m.enable = item.optBoolean(KEY_ENABLE);
                m.activity = pkg + item.optString(KEY_ACTIVITY);
                JSONObject param = item.optJSONObject(KEY_PARAM);
                if (param != null) {
                    for (Iterator<String> it = param.keys(); it.hasNext(); ) {
                        String key = it.next();
                        // Param values are copied one level deep; nested JSON objects or arrays
                        // stay shared with the parsed config.
                        m.params.put(key, param.opt(key));
                    }
                }
            }
        }
    }

    private JSONObject parseConfig(String json) {
        JSONObject config = JsonUtils.parseObject(json);
        // A null parse result becomes an empty object, so applyConfig always receives a non-null
        // config.
        if (config == null) {
            config = new JSONObject();
        }
        return config;
    }

    public ApplicationConfig copy() {

        // The copy gets the base section and copies of the modules. Its defaultConfig comes from
        // its own field initializer, a fresh read of the default preference store.
        ApplicationConfigImpl copy = new ApplicationConfigImpl();
        JsonUtils.mergeInto(copy.baseConfig, this.baseConfig);
        for (Module module : this.modules) {
            copy.modules.add(module.copy());
        }
        return copy;
    }

    @Override
    public void close() {
        // Only the modules are emptied; base and default values stay readable after close.
        modules.clear();
    }
}
