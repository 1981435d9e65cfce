package com.calbelix.mobileiq.app.contract2;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One shared registry for the whole process, mapping string keys to views; the map wrapper
 * synchronizes single calls.
 */
public class ViewRegistry {

    private Map<String, BaseView> views;

    private ViewRegistry() {
        this.views = Collections.synchronizedMap(new HashMap<String, BaseView>());
    }

    public boolean register(BaseView view) {
        if (view != null) {
            // The key is view.toString(), so two views whose strings are equal take the same slot.
            return register(view.toString(), view);
        }

        return false;
    }

    /**
     * Fails when the key is null or empty or the target is null; otherwise any existing entry is
     * replaced.
     */
    public boolean register(String viewKey, BaseView target) {
        if (TextUtils.isEmpty(viewKey) || target == null) {
            return false;
        }

        put(viewKey, target);
        return true;
    }

    private boolean put(String viewKey, BaseView target) {
        if (TextUtils.isEmpty(viewKey) || target == null) {
            return false;
        }

        BaseView previous = views.put(viewKey, target);
        if (previous != null && previous != target) {
            previous.destroy();
        }

        return true;
    }

    public BaseView get(String viewKey) {
        return views.get(viewKey);
    }

    /**
     * Removes a BaseView object, located by searching an exact key.
     * @param viewKey Key of the BaseView object
     * @return The previous BaseView object stored under the specified key.
     */
    public BaseView unregister(String viewKey) {
        return views.remove(viewKey);
    }

    /**
     * Removes a BaseView object, located by searching objects inside the registry.
     * @param view BaseView object
     * @return The BaseView object itself input from outside the method.
     */
    public synchronized BaseView unregisterView(BaseView view) {
        if (view != null) {
            // The keys are copied first so entries can be removed while looping; every key mapped
            // to an equal view is removed.
            Set<String> keys = new HashSet<>();
            keys.addAll(views.keySet());
            for (String key : keys) {
                if (view.equals(views.get(key))) {
                    unregister(key);
                }
            }
        }
        return view;
    }

    public void clear() {
        for (BaseView view : views.values()) {
            if (view != null) {
                view.destroy();
            }
        }
        views.clear();
    }

    private static ViewRegistry instance;
    /**
     * The instance is created the first time it is asked for, under the class lock, so concurrent
     * callers share one instance.
     */
    public static synchronized ViewRegistry getInstance() {
        if (instance == null) {
            instance = new ViewRegistry();
        }
        return instance;
    }
}
