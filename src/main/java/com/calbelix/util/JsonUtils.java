/*
 * Helpers around org.json objects and arrays: lookups that return defaults instead of failing on
 * missing keys, parsing that returns null on bad input, and recursive merge and copy of nested
 * data. mergeInto, copyInto and appendAll call one another to walk nested objects and arrays. They
 * build a new container for each nested JSONObject or JSONArray taken from the patch, so the
 * result shares none of them with it. putValue is the write path they use for keys, and it logs
 * JSONException rather than throwing it.
 */
package com.calbelix.util;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "JsonUtil";

    /**
     * Returns null only when the key check fails; a present key holding another type still makes
     * getJSONObject throw JSONException.
     */
    public static JSONObject optJsonObject(JSONObject object, String path) throws JSONException {
        if (!hasKey(object, path)) return null;
        return object.getJSONObject(path);
    }

    public static JSONArray optJsonArray(JSONObject object, String path) throws JSONException {
        if (!hasKey(object, path)) return null;
        return object.getJSONArray(path);
    }

    /**
     * A missing key gives "" rather than null.
     */
    public static String optString(JSONObject object, String path) throws JSONException {
        if (!hasKey(object, path)) return "";
        return object.getString(path);
    }

    /**
     * A missing key gives 0, which cannot be told apart from a stored 0.
     */
    public static int optInt(JSONObject object, String path) throws JSONException {
        if (!hasKey(object, path)) return 0;
        return object.getInt(path);
    }

    public static boolean optBoolean(JSONObject object, String path) throws JSONException {
        if (!hasKey(object, path)) return false;
        return object.getBoolean(path);
    }

    /**
     * A null object or an empty key counts as absent; the key itself must not be null.
     */
    private static boolean hasKey(JSONObject object, String key) {
        if (object == null || key.isEmpty()) return false;
        return object.has(key);
    }

    /**
     * Returns the same array, so calls can be chained.
     */
    public static JSONArray appendValue(JSONArray array, Object value) {
        return array.put(value);
    }

    public static JSONObject putValue(JSONObject object, String key, Object value) {
        try {
            // Wrapper values are unboxed to pick a typed put overload: Short and Byte widen to the
            // int overload and Float to the double one.
            if (value == null) {
                object.put(key, value);
            } else if (value instanceof Long) {
                object.put(key, ((Long) value).longValue());
            } else if (value instanceof Integer) {
                object.put(key, ((Integer) value).intValue());
            } else if (value instanceof Boolean) {
                object.put(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Double) {
                object.put(key, ((Double) value).doubleValue());
            } else if (value instanceof Float) {
                object.put(key, ((Float) value).floatValue());
            } else if (value instanceof Short) {
                object.put(key, ((Short) value).shortValue());
            } else if (value instanceof Byte) {
                object.put(key, ((Byte) value).byteValue());
            } else {
                object.put(key, value);
            }
        } catch (JSONException e) {
            // JSON errors, such as a non-finite double, are logged and swallowed; the same object
            // is returned either way.
            Logger.error(TAG, e.getMessage());
        }
        return object;
    }

    public static boolean putIfAbsent(JSONObject object, String key, Object defaultValue) {
        try {
            // opt returns null for a missing key. The result reads the opposite way from a typical
            // put: true means a value already existed and was left alone, false means defaultValue
            // was stored.
            if (object.opt(key) == null) {
                object.put(key, defaultValue);
                return false;
            }
            return true;
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    public static JSONObject parseObject(String json) {
        // Null or empty text gives null without logging; bad syntax is logged and also gives null.
        if (TextUtils.isEmpty(json)) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            Logger.errorWithStack(TAG, e);
            return null;
        }
    }

    public static JSONArray parseArray(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            // Only JSONException is caught here, while parseObject catches any Exception.
            return new JSONArray(json);
        } catch (JSONException e) {
            Logger.errorWithStack(TAG, e);
            return null;
        }
    }

    /**
     * An existing object absorbs defaultValue through mergeInto, where existing values win. An
     * existing array gets defaultValue's elements appended. An existing value of any other type
     * stays unchanged.
     */
    public static JSONObject putOrMerge(JSONObject object, String key, Object defaultValue) {
        if (object.has(key)) {
            Object orig = object.opt(key);
            if (orig instanceof JSONObject) {
                if (defaultValue instanceof JSONObject) {
                    mergeInto((JSONObject) orig, (JSONObject) defaultValue);
                } else {
                    // Thrown when the types disagree, for example when the key holds {} and
                    // defaultValue is [1].
                    throw new RuntimeException("JsonUtil#optPut: The key maps a JSONObject, but default value is not!");
                }
            } else if (orig instanceof JSONArray) {
                if (defaultValue instanceof JSONArray) {
                    appendAll((JSONArray) orig, (JSONArray) defaultValue);
                } else {
                    throw new RuntimeException("JsonUtil#optPut: The key maps a JSONArray, but default value is not!");
                }
            }
        } else {
            putValue(object, key, defaultValue);
        }
        return object;
    }

    /**
     * Fills src from patch without overwriting src's scalar values. For example, src
     * {"a":1,"b":{"x":1}} with patch {"a":2,"b":{"y":2},"c":[3]} becomes
     * {"a":1,"b":{"x":1,"y":2},"c":[3]}.
     */
    public static boolean mergeInto(JSONObject src, JSONObject patch) {
        if (patch == null || src == null) return false;
        Iterator<String> pathes = patch.keys();
        while (pathes.hasNext()) {
            String path = pathes.next();
            Object val = patch.opt(path);
            if (val instanceof JSONObject) {
                if (src.has(path)) {
                    // If src holds a non-object under this key, optJSONObject gives null and the
                    // recursive call returns false, so this branch of the patch is skipped.
                    mergeInto(src.optJSONObject(path), (JSONObject) val);
                } else {
                    // New branches are copied so that later edits to patch do not reach src.
                    JSONObject copy = new JSONObject();
                    copyInto(copy, (JSONObject) val);
                    putValue(src, path, copy);
                }
            } else if (val instanceof JSONArray) {
                if (src.has(path)) {
                    // Arrays are concatenated, not merged by index; a non-array in src makes
                    // appendAll return false and nothing is added.
                    appendAll(src.optJSONArray(path), (JSONArray) val);
                } else {
                    JSONArray copy = new JSONArray();
                    appendAll(copy, (JSONArray) val);
                    putValue(src, path, copy);
                }
            } else if (!src.has(path)) {
                putValue(src, path, val);
            }
        }
        return true;
    }

    /**
     * Unlike mergeInto, every patch key overwrites dest, and nested objects and arrays are
     * replaced by fresh copies.
     */
    public static boolean copyInto(JSONObject dest, JSONObject patch) {
        if (patch == null || dest == null) return false;
        Iterator<String> pathes = patch.keys();
        while (pathes.hasNext()) {
            String path = pathes.next();
            Object val = patch.opt(path);
            if (val instanceof JSONObject) {
                JSONObject copy = new JSONObject();
                copyInto(copy, (JSONObject) val);
                putValue(dest, path, copy);
            } else if (val instanceof JSONArray) {
                JSONArray copy = new JSONArray();
                appendAll(copy, (JSONArray) val);
                putValue(dest, path, copy);
            } else {
                putValue(dest, path, patch.opt(path));
            }
        }
        return true;
    }

    public static JSONObject deepCopy(JSONObject object) {
        if (object == null) return null;
        // Copies by serialising to text and parsing it again through parseObject, which returns
        // null if that parse fails.
        String content = object.toString();
        return parseObject(content);
    }

    /**
     * Appends after dest's existing elements in patch order, copying nested containers
     * recursively.
     */
    public static boolean appendAll(JSONArray dest, JSONArray patch) {
        if (patch == null || dest == null) return false;
        int i = 0;
        for (; i < patch.length(); i++) {
            Object val = patch.opt(i);
            if (val instanceof JSONObject) {
                JSONObject copy = new JSONObject();
                copyInto(copy, (JSONObject) val);
                dest.put(copy);
            } else if (val instanceof JSONArray) {
                JSONArray arr = new JSONArray();
                appendAll(arr, (JSONArray) val);
                dest.put(arr);
            } else {
                dest.put(val);
            }
        }
        return true;
    }

    public static boolean clearKeys(JSONObject object) {
        if (object == null) return false;
        Iterator<String> itr = object.keys();
        // Keys are collected first so that removal never runs while the object's own key iterator
        // is in use.
        Set<String> keys = new HashSet<String>();
        while (itr.hasNext()) {
            keys.add(itr.next());
        }
        Iterator<String> keyItr = keys.iterator();
        while (keyItr.hasNext()) {
            String key = keyItr.next();
            object.remove(key);
        }
        return true;
    }

    public static boolean clearArray(JSONArray array) {
        if (array == null) return false;
        try {
            // Reads JSONArray's private List field named values by reflection; if that field is
            // absent or inaccessible, the exception is logged and false is returned.
            Field f = JSONArray.class.getDeclaredField("values");
            f.setAccessible(true);
            List l = (List) f.get(array);
            l.clear();
            return true;
        } catch (Exception e) {
            Logger.errorWithStack(TAG, e);
            return false;
        }
    }

    public static boolean isEmptyArray(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isEmptyObject(JSONObject object) {
        return object == null || object.length() == 0;
    }

}
