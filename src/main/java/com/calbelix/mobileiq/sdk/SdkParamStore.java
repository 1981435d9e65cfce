/*
 * Keeps two separate keyed stores for the manager: a JSON object of plain values, written by
 * putValue and read by getService and getValueOr, and a map of Releasable components, written by
 * putService and read by getValue, getCachedValue and getAllServices. The two never mix, so a key
 * put with putValue is not found through getValue. close empties only the component map and leaves
 * the JSON values in place.
 */
package com.calbelix.mobileiq.sdk;

import com.calbelix.common.Releasable;
import com.calbelix.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SdkParamStore implements IManager.ServiceRegistry {

    private JSONObject params = new JSONObject();
    /**
     * Putting a second component under the same key replaces the first, which then no longer shows
     * up in getAllServices.
     */
    private Map<String, Releasable> components = new HashMap<>();

    SdkParamStore() {
        super();
    }

    @Override
    public void putValue(String key, Object value) {
        JsonUtils.putValue(params, key, value);
    }

    @Override
    public Object getService(String key) {
        return params.opt(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValueOr(String key, T def) {
        try {
            Object result = params.opt(key);
            // A missing key gives null from opt, so def is returned. The cast to T is erased, so a
            // wrong T fails at the caller's use of the result, not here.
            return (null != result) ? (T) result : def;
        } catch (Exception ignored) {
        }
        return def;
    }

    @Override
    public void putService(String key, Releasable service) {
        components.put(key, service);
    }

    @Override
    public List<Releasable> getAllServices() {
        List<Releasable> list = new ArrayList<>();
        // The result is a new list, so callers can change it without touching the stored map.
        list.addAll(components.values());
        return list;
    }

    @Override
    public Object getValue(String key) {
        return components.get(key);
    }

    @Override
    public Object getCachedValue(String key) {
        // Removes the entry as it returns it, so a second call with the same key gives null.
        return components.remove(key);
    }

    @Override
    public void close() {
        components.clear();
    }
}
