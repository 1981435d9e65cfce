/*
 * Holds app configuration as string key/value pairs plus an optional ViewModule listing view
 * modules. ConfigMap wraps a concurrent map and answers missing keys with an empty string; each
 * ModuleConfig carries two ConfigMaps, for params and for requires; ViewModule gathers
 * ModuleConfigs under a base package name. The toString methods nest, so AppConfig's text includes
 * every map and module.
 */
package com.calbelix.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用配置类
 *
 */
public class AppConfig {

    public final static int TYPE_PRIMARY = 0;
    public final static int TYPE_SECONDARY = 1;

    public static int instanceCount;

    /**
     * Keys for getValue and putValue.
     */
    public final static String DEFAULT_SERVER_KEY = "DefaultServer";
    public final static String COPYRIGHT_KEY = "CopyRight";
    public final static String SPLASH_BG_KEY = "SplashBg";
    public final static String DISTRIBUTION_KEY = "Distribution";
    public final static String APP_NAME_KEY = "AppNameStr";
    public final static String SHOW_AAA_INFO_KEY = "ShowAAAInfo";

    private ConfigMap configMap = new ConfigMap();
    private ViewModule viewModule = null;

    public String getValue(String key) {
        // Returns "" rather than null for a key that was never put.
        return configMap.get(key);
    }

    public void putValue(String key, String value) {
        // ConcurrentHashMap rejects null keys and values with a NullPointerException.
        configMap.put(key, value);
    }

    public ViewModule getViewModule() {
        return viewModule;
    }

    public void setViewModule(ViewModule mViewModule) {
        this.viewModule = mViewModule;
    }

    @Override
    public String toString(){
        final String outString = String.format(
                Locale.getDefault(), "[nBaseConfig=%s,mViewModule=%s]",
                configMap.toString(), String.valueOf(viewModule)
        );
        return outString;
    }

    /**
     * --- 自定义配置列表类
     */
    public static class ConfigMap implements Serializable {
        private static final long serialVersionUID = 6684271379351098413L;

        /**
         * Concurrent so that puts and gets from different threads do not corrupt the map;
         * containsKey and get in get() are still two separate steps.
         */
        private Map<String, String> map = new ConcurrentHashMap<>();

        public void put(String key, String value) {
            map.put(key, value);
        }

        public String get(String key) {
            // Missing keys give "" so callers need no null check, but a stored "" then looks the
            // same as an absent key.
            if (!map.containsKey(key)) {
                return "";
            }
            return map.get(key);
        }

        @Override
        public String toString(){
            String outString = "[";
            // Each pass prefixes ", ", so the first entry follows "[" with a comma: a map holding
            // a=1 prints "[, a=1]". Entry order follows the hash map, not insertion order.
            for (String key : map.keySet()) {
                outString = String.format(
                    Locale.getDefault(), "%s, %s=%s",
                    outString, key, map.get(key)
                );
            }
            outString +="]";
            return outString;
        }
    }

    /**
     * --- View配置类
     */
    public static class ModuleConfig implements Serializable {
        private static final long serialVersionUID = 4993752711680261708L;

        private int order = 0;
        private boolean enabled = true;
        private String name = "";
        private String icon = "";
        private String title = "";
        private String activity = "";
        private ConfigMap params = new ConfigMap();
        private ConfigMap requires = new ConfigMap();

        /**
         * params and requires start empty and are filled through putParam and putRequire.
         */
        public ModuleConfig(int order, boolean enabled, String name, String icon, String title, String activity) {
            this.order = order;
            this.enabled = enabled;
            this.name = name;
            this.icon = icon;
            this.title = title;
            this.activity = activity;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getActivity() {
            return activity;
        }

        public void setActivity(String activity) {
            this.activity = activity;
        }

        public String getParam(String key) {
            // Returns "" for a missing parameter, as ConfigMap.get does.
            return params.get(key);
        }

        public void putParam(String key, String value) {
            this.params.put(key, value);
        }

        public String getRequire(String key) {
            // Returns "" for a missing requirement.
            return requires.get(key);
        }

        public void putRequire(String key, String value) {
            this.requires.put(key, value);
        }

        @Override
        public String toString(){
            // Prints enabled as text and embeds both maps through ConfigMap.toString.
            final String outString = String.format(
                    Locale.getDefault(),
                    "[order=%d,enable=%s,name=%s,icon=%s,title=%s,activity=%s,params=%s,requires=%s]",
                    order, enabled?"true":"false", name, icon, title, activity, params.toString(), requires.toString()
            );
            return outString;
        }
    }

    /**
     * --- View模块配置类
     */
    public static class ViewModule {
        private String basePackageName = "";
        private List<ModuleConfig> modules = new ArrayList<>();

        public String getBasePackageName() {
            return basePackageName;
        }

        public void setBasePackageName(String basePackageName) {
            this.basePackageName = basePackageName;
        }

        public List<ModuleConfig> getModules() {
            // Returns the live list, so changes made by the caller change this ViewModule.
            return modules;
        }

        public void setModules(List<ModuleConfig> modules) {
            // Keeps the given list itself, so later addModule calls append to that same list.
            this.modules = modules;
        }

        public void addModule(ModuleConfig module) {
            modules.add(module);
        }

        @Override
        public String toString() {
            final String outString = String.format(
                    Locale.getDefault(), "[basePackageName=%s,modules=%s]",
                    basePackageName, modules.toString()
            );
            return outString;
        }
    }
}
