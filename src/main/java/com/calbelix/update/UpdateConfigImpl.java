/*
 * Keeps an update configuration as two kinds of state: a JSON object of key/value settings and a
 * set of components to notify. Every typed setter writes through putConfig, and readers get values
 * back through getConfigOrDefault, which falls back to the caller's default when a key is absent.
 * Components are Activity, Service or BroadcastReceiver classes, or NotifyComponent callbacks
 * filed under the NotifyComponent marker class. Each component carries enabled, important and
 * background flags. Most component methods lock this instance, scan the set and act on the first
 * entry whose class (or callback instance) matches. Setters return this so calls can be chained.
 */
package com.calbelix.update;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.text.TextUtils;

import com.calbelix.update.UpdateManager.UpdateConfig;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * UpdateConfig的实现
 */

class UpdateConfigImpl implements UpdateManager.UpdateConfig {
    private static final String TAG = "UpdateConfigImpl";
    /**
     * Settings keyed by the UpdateConfig key constants; a key that was never written reads back as
     * the caller's default.
     */
    private JSONObject config = new JSONObject();
    /**
     * Notification targets; the HashSet drops duplicates through ComponentEntry.equals, so adding
     * an equal entry again keeps the existing entry and its flags.
     */
    private Set<ComponentEntry> components = new HashSet<>();

    @Override
    public UpdateConfig setCheckAddress(String address) {
        putConfig(CHECK_ADDRESS, address);
        return this;
    }

    @Override
    public UpdateConfig setDownloadAddress(String address) {
        putConfig(DOWNLOAD_ADDRESS, address);
        return this;
    }

    @Override
    public UpdateConfig setApplicationName(String name) {
        putConfig(APPLICATION_NAME, name);
        return this;
    }

    @Override
    public UpdateConfig setAutoInstallType(boolean autoInstallType) {
        putConfig(AUTO_INSTALL_TYPE, autoInstallType);
        return this;
    }

    @Override
    public UpdateConfig enableAutoInstall() {
        // Auto install also registers DefaultUpdateActivity with no action, which
        // registerComponent accepts because it is an Activity; disableUpdateActivity and
        // removeUpdateActivity undo only that registration and leave AUTO_INSTALL set.
        putConfig(AUTO_INSTALL, true);
        registerComponent(DefaultUpdateActivity.class, null);
        return this;
    }

    @Override
    public UpdateConfig disableUpdateActivity() {
        unregisterComponent(DefaultUpdateActivity.class);
        return this;
    }

    @Override
    public UpdateConfig setNotifyEnabled(boolean enabled) {
        putConfig(NOTIFY_ENABLED, enabled);
        return this;
    }

    @Override
    public UpdateConfig removeUpdateActivity() {
        unregisterComponent(DefaultUpdateActivity.class);
        return this;
    }

    @Override
    public UpdateConfig enableMediumDownload() {
        putConfig(DOWNLOAD_MEDIUM, true);
        return this;
    }

    @Override
    public UpdateConfig disableMediumDownload() {
        putConfig(DOWNLOAD_MEDIUM, false);
        return this;
    }

    @Override
    public boolean isMediumDownload() {
        // Medium download counts as on until disableMediumDownload stores false.
        return getConfigOrDefault(DOWNLOAD_MEDIUM, true);
    }

    @Override
    public UpdateConfig setDownloadUrl(String url) {
        // A null or empty url is logged and ignored, so any url stored earlier stays in effect.
        if (TextUtils.isEmpty(url)) {
            Logger.debug(TAG, "Invalid download url: " + url);
            return this;
        }

        // Use http when the url has no scheme
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }

        putConfig(DOWNLOAD_URL, url);
        return this;
    }

    @Override
    public UpdateConfig setDownloadFilePath(String path) {
        putConfig(DOWNLOAD_FILE_PATH, path);
        return this;
    }

    @Override
    public UpdateConfig setDownloadSuccessToast(String message) {
        putConfig(SUCCESS_TOAST_MSG, message);
        return this;
    }

    @Override
    public UpdateConfig setDownloadFailedToast(String message) {
        putConfig(FAILED_TOAST_MSG, message);
        return this;
    }

    @Override
    public <T> UpdateConfig putConfig(String key, T value) {
        // All the typed setters above end here; how each value type is stored is left to
        // JsonUtils.putValue.
        JsonUtils.putValue(config, key, value);
        return this;
    }

    @Override
    public <T> T getConfig(String key) {
        // A missing key yields null.
        return getConfigOrDefault(key, null);
    }

    @Override
    public <T> T getConfigOrDefault(String key, T defaultValue) {
        Object value;
        try {
            // org.json's opt returns null for an absent key, which selects the default below.
            value = config.opt(key);
        } catch (ClassCastException e) {
            Logger.errorWithStack(TAG, e);
            return defaultValue;
        }

        // The cast is unchecked, so a stored value of another type shows up as a
        // ClassCastException where the caller assigns the result, not inside this method.
        return (value != null) ? (T) value : defaultValue;
    }

    @Override
    public synchronized UpdateConfig registerComponent(Class component, String action) {
        // A receiver needs an action because notification reaches it through a broadcast sent with
        // that action; for an Activity or a Service the action may be null.
        if (BroadcastReceiver.class.isAssignableFrom(component) && TextUtils.isEmpty(action))
            throw new IllegalArgumentException("The broadcast receiver must have a valid action!");

        // Only these three framework types are accepted here; NotifyComponent callbacks are
        // registered through registerNotifyComponent instead.
        if (!(BroadcastReceiver.class.isAssignableFrom(component) ||
                Activity.class.isAssignableFrom(component) ||
                Service.class.isAssignableFrom(component)))
            throw new IllegalArgumentException("The component must be Activity, Service, BroadcastReceiver!");

        ComponentEntry entry = new ComponentEntry();
        entry.component = component;
        entry.action = action;
        entry.enabled = true;
        // A new entry starts enabled, not important and not allowed in the background. If an entry
        // with the same class, action and callback already exists, add leaves the set unchanged,
        // including that entry's flags.
        components.add(entry);
        return this;
    }

    @Override
    public synchronized boolean hasComponent(Class component) {
        // Lookups by class compare class identity only and ignore the action, so a class
        // registered with two different actions matches whichever entry the HashSet yields first.
        for (ComponentEntry entry : components) {
            if (component == entry.component)
                return true;
        }

        return false;
    }

    @Override
    public synchronized UpdateConfig unregisterComponent(Class component) {
        for (Iterator<ComponentEntry> iterator = components.iterator(); iterator.hasNext(); ) {
            ComponentEntry entry = iterator.next();
            if (entry.component == component) {
                // Removes only the first match, so a class registered twice with different actions
                // keeps its other entry.
                iterator.remove();
                break;
            }
        }
        return this;
    }

    @Override
    public synchronized UpdateConfig setComponentImportant(Class component, boolean important) {
        // Does nothing when the class is not registered. Flags are not part of equals or hashCode,
        // so changing one leaves the entry findable in the set.
        for (ComponentEntry entry : components) {
            if (component == entry.component) {
                entry.important = important;
                break;
            }
        }
        return this;
    }

    @Override
    public synchronized UpdateConfig setComponentEnabled(Class component, boolean enabled) {
        for (ComponentEntry entry : components) {
            if (component == entry.component) {
                entry.enabled = enabled;
                break;
            }
        }
        return this;
    }

    @Override
    public UpdateConfig setComponentRunInBackground(Class component, boolean runInBackground) {
        for (ComponentEntry entry : components) {
            if (component == entry.component) {
                entry.runInBackground = runInBackground;
                break;
            }
        }
        return this;
    }

    @Override
    public synchronized UpdateConfig clearComponents() {
        components.clear();
        return this;
    }

    @Override
    public synchronized Set<ComponentEntry> getComponents() {
        // Returns the live set, not a copy, and the lock covers only this call; adding or removing
        // entries while a caller iterates it can throw ConcurrentModificationException.
        return components;
    }

    @Override
    public synchronized String getComponentAction(Class component) {
        for (ComponentEntry entry : components) {
            if (component == entry.component) {
                // Gives the first matching entry's action, or null for an unregistered class or
                // one registered with a null action.
                return entry.action;
            }
        }

        return null;
    }

    @Override
    public synchronized boolean isComponentEnabled(Class component) {
        for (ComponentEntry entry : components) {
            if (component == entry.component)
                return entry.enabled;
        }

        // An unregistered class reads as disabled, although new entries start out enabled.
        return false;
    }

    @Override
    public synchronized boolean isComponentImportant(Class component) {
        for (ComponentEntry entry : components) {
            if (component == entry.component)
                return entry.important;
        }

        return false;
    }

    @Override
    public synchronized UpdateConfig registerNotifyComponent(NotifyComponent notifyComponent) {
        ComponentEntry entry = new ComponentEntry();
        // All callbacks share the NotifyComponent marker class, so they are told apart only by the
        // callback instance; the action keeps its default "".
        entry.component = NotifyComponent.class;
        entry.notifyComponent = notifyComponent;
        entry.enabled = true;
        components.add(entry);
        return this;
    }

    @Override
    public synchronized boolean hasNotifyComponent(NotifyComponent notifyComponent) {
        for (ComponentEntry entry : components) {
            // An entry matches only when both the marker class and the exact callback instance
            // match.
            if ((NotifyComponent.class == entry.component) && (notifyComponent == entry.notifyComponent))
                return true;
        }

        return false;
    }

    @Override
    public synchronized UpdateConfig unregisterNotifyComponent(NotifyComponent notifyComponent) {
        for (Iterator<ComponentEntry> iterator = components.iterator(); iterator.hasNext(); ) {
            ComponentEntry entry = iterator.next();
            if ((entry.component == NotifyComponent.class) && (notifyComponent == entry.notifyComponent)) {
                iterator.remove();
                break;
            }
        }
        return this;
    }

    @Override
    public synchronized UpdateConfig setNotifyComponentImportant(NotifyComponent notifyComponent, boolean important) {
        for (ComponentEntry entry : components) {
            if ((entry.component == NotifyComponent.class) && (notifyComponent == entry.notifyComponent)) {
                entry.important = important;
                break;
            }
        }
        return this;
    }

    @Override
    public synchronized UpdateConfig setNotifyComponentEnabled(NotifyComponent notifyComponent, boolean enabled) {
        for (ComponentEntry entry : components) {
            if ((entry.component == NotifyComponent.class) && (notifyComponent == entry.notifyComponent)) {
                entry.enabled = enabled;
                break;
            }
        }
        return this;
    }

    @Override
    public UpdateConfig setNotifyComponentRunInBackground(NotifyComponent notifyComponent, boolean runInBackground) {
        for (ComponentEntry entry : components) {
            if ((entry.component == NotifyComponent.class) && (notifyComponent == entry.notifyComponent)) {
                entry.runInBackground = runInBackground;
                break;
            }
        }
        return this;
    }

    @Override
    public synchronized boolean isNotifyComponentEnabled(NotifyComponent notifyComponent) {
        for (ComponentEntry entry : components) {
            if ((entry.component == NotifyComponent.class) && (notifyComponent == entry.notifyComponent))
                return entry.enabled;
        }

        return false;
    }

    @Override
    public synchronized boolean isNotifyComponentImportant(NotifyComponent notifyComponent) {
        for (ComponentEntry entry : components) {
            if ((entry.component == NotifyComponent.class) && (notifyComponent == entry.notifyComponent))
                return entry.important;
        }

        return false;
    }

    /**
     * The internal entry
     * e.g.
     * Activity.class, Service.class, BroadcastReceiver.class
     */
    static class ComponentEntry {
        Class component = null;
        /**
         * Notify entries keep "", while registerComponent overwrites this with the caller's
         * action, which may be null.
         */
        String action = "";
        NotifyComponent notifyComponent = null;
        boolean enabled = true;
        boolean important = false;
        boolean runInBackground = false;

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj == null)
                return false;

            ComponentEntry other = (ComponentEntry) obj;

            // Identity rests only on component, action and notifyComponent. These are set before
            // the entry is added, so flag changes later never move the entry to another hash
            // bucket.
            if (!CommonUtils2.objectsEqual(component, other.component) ||
                    !CommonUtils2.objectsEqual(action, other.action) ||
                    !CommonUtils2.objectsEqual(notifyComponent, other.notifyComponent)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal entries always land in
            // the same bucket.
            return CommonUtils2.hashAll(new Object[]{component, action, notifyComponent});
        }
    }
}
