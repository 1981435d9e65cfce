/*
 * Plain data holder with public mutable fields for one app: its icon, label, package name, uid,
 * connection rules, and time and byte counters, read and written directly by other code.
 */
package com.calbelix.network;

import android.graphics.drawable.Drawable;

import com.calbelix.common.ConnectionInfo;

import java.util.List;

/**
 * App info entity
 */
public class AppInfo {

    public Drawable icon;
    public String label;
    public String packageName;
    public long duration;
    public List<ConnectionInfo> rules;
    public int uid;
    public long firstSeen;
    public long lastSeen;
    public long usedBytes;
    public long startTime;
    public long endTime;
    public long totalBytes;
    public int count;

}
