/*
 * Plain holder describing one installed application: its name, package, version name and code,
 * icon, four storage sizes, a system flag, a ProcessInfo, a list of ConnectionInfo and the
 * platform ApplicationInfo. It only stores and returns what callers set; nothing is derived or
 * checked.
 */
package com.calbelix.common;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class AppInfo {

    /**应用程序的名称**/
    private String name;
    /**应用程序的包**/
    private String packageName;
    /**软件的版本号**/
    private String versionName;
    /**
     * Numeric version; stays 0 until setVersionCode is called.
     */
    private int versionCode;
    /**软件的图标**/
    private Drawable icon;

    /**应用程序的代码大小**/
    private long codeSize;
    /**应用程序的数据大小**/
    private long dataSize;
    /**应用程序的缓存大小**/
    private long cacheSize;
    /**应用程序的外部缓存大小**/
    private long externalCacheSize;

    /**是否系统软件**/
    private boolean system;

    /**应用的信息**/
    private ProcessInfo category;

    /**
     * Null until setFeatures is called, so getFeatures may return null.
     */
    private List<ConnectionInfo> Features = null;

    /**
     * Null until setApplicationInfo is called.
     */
    private ApplicationInfo applicationInfo = null;

    /**
     * Sizes are zeroed explicitly and category is cleared through its setter; name, package,
     * version name and icon stay null until set.
     */
    public AppInfo() {
        codeSize = 0;
        dataSize = 0;
        cacheSize = 0;
        externalCacheSize = 0;
        setCategory((ProcessInfo)null);
    }

    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return name;
    }
    public void setPackageName(String packageName){
        this.packageName = packageName;
    }
    public String getPackageName(){
        return packageName;
    }
    public void setVersionName(String versionName){
        this.versionName = versionName;
    }
    public String getVersionName(){
        return versionName;
    }
    public void setVersionCode(int versionCode){this.versionCode = versionCode;}
    public int getVersionCode(){
        return  versionCode;
    }

    public void setIcon(Drawable icon){
        this.icon = icon;
    }
    public Drawable getIcon(){return icon;}

    public void setCodeSize(long codeSize) {this.codeSize = codeSize; }
    public long getCodeSize() {return this.codeSize; }

    public void setDataSize(long dataSize) {this.dataSize = dataSize; }
    public long getDataSize() {return this.dataSize; }

    public void setCacheSize(long cacheSize) {this.cacheSize = cacheSize; }
    public long getCacheSize() { return this.cacheSize;}

    public void setExternalCacheSize(long externalCacheSize) {this.externalCacheSize = externalCacheSize;}
    public long getExternalCacheSize() { return this.externalCacheSize;}

    public void setSystem(boolean system) {this.system = system;}
    public boolean isSystem() {return system;}

    public void setCategory(ProcessInfo category) {this.category = category;}
    public ProcessInfo getCategory() {
        return category;
    }

    /**
     * Stores the caller's list as given, so later changes to that list show here.
     */
    public void setFeatures(List<ConnectionInfo> Features) {this.Features = Features;}
    public List<ConnectionInfo> getFeatures() {return this.Features;}

    public void setApplicationInfo(ApplicationInfo applicationInfo){ this.applicationInfo = applicationInfo;}
    public ApplicationInfo getApplicationInfo(){ return this.applicationInfo; }
}
