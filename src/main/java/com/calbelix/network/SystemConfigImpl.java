package com.calbelix.network;

import com.calbelix.common.Copyable;
import com.calbelix.preference.Preferences.PreferenceFactory;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import org.json.JSONObject;

/**
 * Internal system config snapshot.
 */
class SystemConfigImpl implements Copyable, NetworkService.ConfigStore {

    private static final String TAG = "SystemConfigImpl";
    private JSONObject settings = new JSONObject();

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy rather than Object.clone.
        return copy();
    }

    SystemConfigImpl() {
        initDefaults();
    }

    /**
     * These keys are seeded here from their persisted values, falling back to the built-in
     * defaults when nothing has been persisted.
     */
    private void initDefaults() {
        // Provides default values
        JsonUtils.putValue(settings, SCAN_WIFI_AUTO,
                CommonUtils2.getPreferenceValue(PreferenceFactory.getNamed("settings"), SCAN_WIFI_AUTO, false));
        JsonUtils.putValue(settings, SCAN_WIFI_MIN,
                CommonUtils2.getPreferenceValue(PreferenceFactory.getNamed("settings"), SCAN_WIFI_MIN, DEFAULT_SCAN_MIN));
    }

    void merge(SystemConfigImpl source) {
        // Goes through JsonUtils directly, not put, so this method writes nothing to preferences.
        JsonUtils.copyInto(settings, source.settings);
    }

    public SystemConfigImpl copy() {
        // Starts from the defaults, then overlays this snapshot.
        final SystemConfigImpl system = new SystemConfigImpl();
        JsonUtils.copyInto(system.settings, settings);
        return system;
    }

    void put(String key, Object value) {
        // Update our snapshot
        JsonUtils.putValue(settings, key, value);
        // Always persist locally as well
        CommonUtils2.putPreferenceValue(PreferenceFactory.getNamed("settings"), key, value);
    }

    /**
     * Reads a value from the snapshot or the persisted settings.
     *
     * @param key the key
     * @return the value, or {@code null} if not found
     */
    @Override
    public synchronized <T> T get(String key) {
        return getOrDefault(key, null);
    }

    /**
     * Gets the value or the default.
     *
     * @param key the key
     * @param def the default value
     * @return the value, or the default if not found
     */
    @Override
    public synchronized <T> T getOrDefault(String key, T def) {
        T value;

        try {
            // Lookup order is the in-memory snapshot, then the "settings" preferences, then def.
            // The cast to T is unchecked and erased, so a wrong type fails at the caller's
            // assignment, not here.
            value = (T) settings.opt(key);

            if (value == null) {
                // Read persisted value if not exists
                value = CommonUtils2.getPreferenceValue(PreferenceFactory.getNamed("settings"), key, def);
            }

            // If both are null, fallback to defaults
            if (value == null) value = def;

            Logger.debug(TAG, "Get persist system config: " + key + " = " + value);
        } catch (ClassCastException e) {
            Logger.errorWithStack(TAG, e);
            value = def;
            Logger.debug(TAG, "Get persist system config: " + key + " = " + value);
        }

        return value;
    }

}
