package com.calbelix.mobileiq.task;

import android.text.TextUtils;

import com.calbelix.util.JsonUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSessionConfig {
    public static final String KEY_SERVER_CONFIG_BASE = "server_config_base";
    public static final String KEY_SERVER_CONFIG_HELLO = "server_config_hello";
    public static final String KEY_SERVER_CONFIG_DISTRIBUTE = "server_config_distribute";
    public static final String KEY_SERVER_CUSTOM_PROPERTIES = "server_customize_properties";
    public static final String KEY_RUNTIME_SESSION = "runtime_config_session";
    public static final String KEY_BASE_SERVER_URL = "baseServerUrl";
    public static final String KEY_FOREIGN_SERVER_URL = "foreignServerUrl";
    private static final String TAG = "ServerSessionConfig";
    private String baseUrl = "";
    private Map<String, Object> runtimeValues = new HashMap<>();
    /**
     * Starts with empty base, hello and distribute sections; putServerConfig adds or replaces any
     * scope, and clearServerConfigs removes them all.
     */
    private Map<String, JSONObject> serverConfigs = new HashMap<>();
    private JSONObject serverConfig = new JSONObject();
    private Map<Integer, JSONObject> serverTypes = new HashMap<>();

    ServerSessionConfig() {
        serverConfigs.put(KEY_SERVER_CONFIG_BASE, new JSONObject());
        serverConfigs.put(KEY_SERVER_CONFIG_HELLO, new JSONObject());
        serverConfigs.put(KEY_SERVER_CONFIG_DISTRIBUTE, new JSONObject());
    }

    public void putServerConfig(String scope, String json) {
        // Unparsable text is stored as an empty object, so the scope still exists.
        JSONObject object = JsonUtils.parseObject(json);
        if (object == null) {
            object = new JSONObject();
        }
        serverConfigs.put(scope, object);
    }

    public void removeServerConfig(String scope) {
        serverConfigs.remove(scope);
    }

    /**
     * An absent scope hands null to JsonUtils.deepCopy; getDistributeValue treats a null result as
     * no distribute section.
     */
    public JSONObject getServerConfig(@ServerConfigScope String scope) {
        return JsonUtils.deepCopy(serverConfigs.get(scope));
    }

    public Object getRuntimeValue(String key) {
        return runtimeValues.get(key);
    }

    public <T> T getRuntimeValueOrDefault(String key, T defaultValue) {
        try {
            // The default comes back only when the key is absent or mapped to null.
            T t = (T) runtimeValues.get(key);
            return t == null ? defaultValue : t;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void putRuntimeValue(String key, Object value) {
        // Every branch ends with the new value stored. When a current AAA info exists without a
        // true persist flag, the new object's keys are first merged into the old object, which
        // changes it for anyone holding it. In that case a value that is not a JSONObject throws
        // ClassCastException.
        if ("runtime_config_aaa_info".equals(key)) {
            JSONObject curInfo = getRuntimeValueOrDefault("runtime_config_aaa_info", (JSONObject) null);
            if (curInfo == null) {
                runtimeValues.put(key, value);
            } else if (!curInfo.optBoolean("persist")) {
                JsonUtils.mergeInto(curInfo, (JSONObject) value);
                runtimeValues.put(key, value);
            } else {
                runtimeValues.put(key, value);
            }
        } else {
            runtimeValues.put(key, value);
        }
    }

    public String getDistributeValue(String key) {
        // baseServerUrl always maps to the base URL. Any other key takes the distribute section's
        // value, or the base URL when there is no section or the value is empty.
        if (KEY_BASE_SERVER_URL.equals(key)) {
            return baseUrl;
        } else {

            JSONObject distribute = getServerConfig(KEY_SERVER_CONFIG_DISTRIBUTE);
            if (distribute == null) {
                return baseUrl;
            }
            String v = distribute.optString(key);
            return TextUtils.isEmpty(v) ? baseUrl : v;
        }
    }

    public void setBaseUrl(String url) {
        // Sections fetched from the old server are dropped along with any non-persistent AAA info.
        baseUrl = url;

        clearServerConfigs();
    }

    public void clearServerConfigs() {
        serverConfigs.clear();
        JSONObject aaaInfo = getRuntimeValueOrDefault("runtime_config_aaa_info", (JSONObject) null);
        // An AAA info whose persist flag is true survives the clear; otherwise it is replaced by
        // null.
        if (aaaInfo != null && !aaaInfo.optBoolean("persist")) {
            putRuntimeValue("runtime_config_aaa_info", null);
        }
    }

    public void setSession(String session) {
        putRuntimeValue(KEY_RUNTIME_SESSION, session);
    }

    public String getSession() {
        // "" until a session has been set.
        return getRuntimeValueOrDefault(KEY_RUNTIME_SESSION, "");
    }


    public void setServerTypes(JSONArray types, JSONObject serverConfig) {
        // Entries are merged, so repeated calls add to or overwrite earlier server entries. Type
        // objects are keyed by their "type"; those with a missing or negative type are skipped. A
        // later object with the same type replaces an earlier one.
        JsonUtils.mergeInto(this.serverConfig, serverConfig);
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                JSONObject o = types.optJSONObject(i);
                if (o != null) {
                    Integer index = o.optInt("type", -1);
                    if (index >= 0) {
                        serverTypes.put(index, o);
                    }
                }
            }
        }
    }

    public String getServerUrl(String serverName) {
        if (serverName == null) {
            return "";
        }
        JSONObject object = serverConfig.optJSONObject(serverName);
        if (object == null) {
            return "";
        }
        int type = object.optInt("server_type", -1);
        if (type < 0) {
            return "";
        }
        JSONObject typeObject = serverTypes.get(type);
        if (typeObject == null) {
            return "";
        }
        String key = typeObject.optString("value", "");
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        String baseUrl = getDistributeValue(key);
        // Reached only when both the distribute value and the base URL are empty; the key of the
        // type-0 entry is tried instead.
        if (TextUtils.isEmpty(baseUrl)) {
            typeObject = serverTypes.get(0);
            if (typeObject == null) {
                return "";
            }
            key = typeObject.optString("value", "");
            if (TextUtils.isEmpty(key)) {
                return "";
            }
            baseUrl = getDistributeValue(key);
            if (TextUtils.isEmpty(baseUrl)) {
                return "";
            }
        }
        // optString yields "" for a missing path, so the URL is then the base alone.
        String path = object.optString("path");
        if (path == null) {
            return "";
        }
        if (!baseUrl.matches("https?://.*")) {
            baseUrl = "https://" + baseUrl;
        }
        return baseUrl + path;
    }

    /**
     * Same entry lookup as getServerUrl, but returns only the entry's path, with no base URL.
     */
    public String getServerPath(String serverName) {
        if (serverName == null) {
            return "";
        }
        JSONObject object = serverConfig.optJSONObject(serverName);
        if (object == null) {
            return "";
        }
        String path = object.optString("path");
        if (path == null) {
            return "";
        }
        return path;
    }

    /**
     * Source-only marker for scope parameters; nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ServerConfigScope {
    }
}
