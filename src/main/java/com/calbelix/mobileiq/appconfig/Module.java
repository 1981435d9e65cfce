/*
 * One item of the config's module list: display order, icon, name, title, enabled flag, activity
 * class name and a map of extra params. ApplicationConfigImpl.applyConfig fills instances through
 * the package constructor; the public constructor serves other code. copy gives a new params map,
 * so handed-out copies don't share it with the stored module. equals and hashCode cover every
 * field including params, but compareTo looks at order alone, so two unequal modules can compare
 * as 0.
 */
package com.calbelix.mobileiq.appconfig;

import com.calbelix.common.Copyable;
import com.calbelix.util.CommonUtils2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Module implements Copyable, Serializable, Comparable {
    int order;
    String icon;
    String name;
    String title;
    boolean enable;
    String activity;
    /**
     * Never null after either constructor; the public constructor keeps the caller's map itself
     * rather than copying it.
     */
    Map<String, Object> params;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for an argument that is not a Module.
        return compareOrder((Module) o);
    }

    Module() {
        params = new HashMap<>();
    }

    public Module(int order, String icon, String name, String title, boolean enable, String activity, Map<String, Object> params) {
        this.order = order;
        this.icon = icon;
        this.name = name;
        this.title = title;
        this.enable = enable;
        this.activity = activity;
        this.params = params == null ? new HashMap<String, Object>() : params;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getActivity() {
        return activity;
    }

    public Map<String, Object> getParams() {
        // The live map is returned; edits change this module, including its hashCode.
        return params;
    }

    public <T> T getParam(String key) {
        // Unchecked: a value of a type other than the one the caller expects fails at the caller's
        // assignment, not here.
        return (T) params.get(key);
    }

    public <T> T getParamOrDefault(String key, T defaultValue) {
        try {
            T t = (T) params.get(key);
            // The default comes back only when the key is absent or mapped to null.
            return t == null ? defaultValue : t;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return "Module{" +
                "icon='" + icon + '\'' +
                ", name='" + name + '\'' +
                ", order='" + order + '\'' +
                ", title='" + title + '\'' +
                ", enable='" + enable + '\'' +
                ", activity='" + activity + '\'' +
                ", param=" + params +
                '}';
    }

    public Module copy() {
        Module copy = new Module();
        copy.icon = this.icon;
        copy.name = this.name;
        copy.params = this.params;
        copy.title = this.title;
        copy.order = this.order;
        copy.enable = this.enable;
        copy.activity = this.activity;
        // The copy ends with its own map holding the same entries; the values themselves are
        // shared.
        copy.params = new HashMap<>(this.params);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Module module = (Module) o;

        return order == module.order &&
                enable == module.enable &&
                CommonUtils2.objectsEqual(icon, module.icon) &&
                CommonUtils2.objectsEqual(name, module.name) &&
                CommonUtils2.objectsEqual(title, module.title) &&
                CommonUtils2.objectsEqual(activity, module.activity) &&
                CommonUtils2.objectsEqual(params, module.params);
    }

    @Override
    public int hashCode() {
        return CommonUtils2.hashAll(order, icon, name, title, enable, activity, params);
    }

    public int compareOrder(Module other) {
        // Negative when this module comes first: order 2 against order 5 gives -3.
        return order - other.order;
    }
}
