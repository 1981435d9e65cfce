/*
 * Builds per-app network snapshots: for each installed package it reads the uid's cumulative
 * received and sent byte counters and turns their growth since the previous snapshot into a rate.
 * It also attaches the sockets owned by that uid. The caller's list carries the earlier counters
 * between calls, matched by package name. Sockets come from the kernel's /proc/net tcp, udp, tcp6
 * and udp6 tables, merged and keyed by uid string. Parse failures become -1 or placeholder
 * addresses.
 */
package com.calbelix.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.calbelix.common.ConnectionInfo;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemUtils {

    private static final String TAG = "SystemUtils";

    /**
     * Any type other than TYPE_RX or TYPE_TX makes getUidTraffic return 0.
     */
    public static final int TYPE_RX = 1;
    public static final int TYPE_TX = 2;

    static List<AppInfo> getAppTrafficList(Context context, List<AppInfo> appList) {
        Map<String, List<ConnectionInfo>> connInfos = getNetConnections();

        // Entries are appended and none are removed; a null list is replaced by a new one, which
        // is returned.
        if (appList == null) {
            appList = new ArrayList();
        }

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            AppInfo prev = null;
            // The loop does not stop at a match, so the last appended entry for the package
            // supplies the previous counters.
            for (AppInfo a : appList) {
                if (packageInfo.packageName.equals(a.packageName)) {
                    prev = a;
                }
            }
            AppInfo ai = new AppInfo();
            // firstSeen is reused as the sample time, lastSeen and duration as rx and tx totals,
            // startTime and endTime as their rates.
            if (prev != null) {
                ai.firstSeen = prev.firstSeen;
                ai.lastSeen = prev.lastSeen;
                ai.duration = prev.duration;
                ai.startTime = prev.startTime;
                ai.endTime = prev.endTime;
            }
            ai.uid = packageInfo.applicationInfo.uid;
            ai.icon = packageInfo.applicationInfo.loadIcon(pm);
            ai.count = packageInfo.applicationInfo.flags;
            ai.packageName = packageInfo.packageName;
            ai.label = packageInfo.applicationInfo.loadLabel(pm).toString();

            long now = System.currentTimeMillis();
            // A first sample or zero elapsed time uses 1000 ms, so the divisions below never
            // divide by zero.
            long timespan = (ai.firstSeen == 0 ? 1000 : now - ai.firstSeen);
            if (timespan == 0) {
                timespan = 1000;
            }

            ai.firstSeen = now;
            long rxBytes = SystemUtils.getUidTraffic(ai.uid, TYPE_RX);
            // Example: previous rx 10,000, now 30,000, 2,000 ms later gives 10 bytes per ms; if
            // the counter dropped, the copied old rate stays.
            if (ai.lastSeen != 0 && rxBytes >= ai.lastSeen) {
                ai.startTime = (rxBytes - ai.lastSeen) / timespan;
            }

            ai.lastSeen = rxBytes;
            long txBytes = SystemUtils.getUidTraffic(ai.uid, TYPE_TX);
            if (ai.duration != 0 && txBytes >= ai.duration) {
                ai.endTime = (txBytes - ai.duration) / timespan;
            }

            ai.duration = txBytes;
            ai.rules = connInfos.get((ai.uid + ""));
            ai.usedBytes = 0;
            ai.totalBytes = 0;
            appList.add(ai);
        }

        return appList;
    }

    public static long getUidTraffic(int uid, int type) {
        long traffic = 0;
        // Below API 18 TrafficStats is used; later versions read /proc/uid_stat. A missing file or
        // a non-numeric line leaves 0, and negative counts are clamped to 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (type == TYPE_RX) {
                traffic = TrafficStats.getUidRxBytes(uid);
            } else if (type == TYPE_TX) {
                traffic = TrafficStats.getUidTxBytes(uid);
            }
        } else {
            String text = null;
            if (type == TYPE_RX) {
                text = "tcp_rcv";
            } else if (type == TYPE_TX) {
                text = "tcp_snd";
            }

            if (null == text) {
                return traffic;
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/uid_stat/" + uid + "/" + text));

                String line = reader.readLine();
                if (line != null && line.matches("\\d+")) {
                    traffic = Long.parseLong(line);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Reading " + text + " error!");
            } finally {
                CommonUtils2.closeQuietly(reader);
            }
        }
        if (traffic < 0) {
            traffic = 0;
        }

        return traffic;
    }

    /**
     * Field 1 and 2 are hex address:port pairs, 3 the state, 4 the queue sizes, 5 the timers, 7
     * the uid. An exception stops reading but keeps lines already parsed.
     */
    public static Map<String, List<ConnectionInfo>> getProcNetConnections(String netCategory) {
        Map<String, List<ConnectionInfo>> map = new HashMap();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/" + netCategory));

            String text;
            while ((text = reader.readLine()) != null) {
                String[] field = text.trim().split("\\s+", 10);
                // header line
                if (field[0].equals("sl")) {
                    continue;
                }

                ConnectionInfo mi = new ConnectionInfo();
                String[] local = field[1].split(":", 2);
                String[] remote = field[2].split(":", 2);
                String[] tx_rx = field[4].split(":", 2);
                String[] tr = field[5].split(":", 2);

                mi.queueSizes[0] = parseHexInt(tx_rx[0]);
                mi.queueSizes[1] = parseHexInt(tx_rx[1]);
                mi.timerInfo[0] = parseHexInt(tr[0]);
                mi.timerInfo[1] = parseHexInt(tr[1]);
                mi.localAddress = netCategory.contains("6") ? hexToIpv6(local[0]) : hexToIpv4(local[0]);
                mi.localPort = String.valueOf(parseHexInt(local[1]));
                mi.remoteAddress = netCategory.contains("6") ? hexToIpv6(remote[0]) : hexToIpv4(remote[0]);
                mi.remotePort = String.valueOf(parseHexInt(remote[1]));
                mi.uid = field[7];
                mi.state = parseHexInt(field[3]);
                mi.protocol = netCategory;

                List<ConnectionInfo> list = map.get(mi.uid);
                if (list == null) {
                    map.put(mi.uid, list = new ArrayList<>());
                }

                list.add(mi);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CommonUtils2.closeQuietly(reader);
        }

        return map;
    }

    /**
     * A uid found in several tables gets one list, in tcp, udp, tcp6, udp6 order.
     */
    public static Map<String, List<ConnectionInfo>> getNetConnections() {
        final Map<String, List<ConnectionInfo>> map = new HashMap();
        mergeConnections(map, getProcNetConnections("tcp"));
        mergeConnections(map, getProcNetConnections("udp"));
        mergeConnections(map, getProcNetConnections("tcp6"));
        mergeConnections(map, getProcNetConnections("udp6"));

        return map;
    }

    private static Map<String, List<ConnectionInfo>> mergeConnections(Map<String, List<ConnectionInfo>> dest, final Map<String, List<ConnectionInfo>> src) {
        for (String key : src.keySet()) {
            List<ConnectionInfo> list = dest.get(key);
            if (list == null) {
                dest.put(key, list = new ArrayList());
            }

            list.addAll(src.get(key));
        }

        return dest;
    }

    // addresses in /proc/net are little-endian hex
    public static String hexToIpv4(String hex) {
        try {
            long i = Long.parseLong(hex, 16);
            long j = i >>> 24 | (i << 24) | ((i << 8) & 0x00FF0000) | ((i >> 8) & 0x0000FF00);
            return (j >> 24 & 0xff) + "." + (j >> 16 & 0xff) + "." + (j >> 8 & 0xff)
                    + "." + (j & 0xff);
        } catch (Exception e) {
            Logger.debug("NetworkLog", e.toString());
            return "-1.-1.-1.-1";
        }
    }

    /**
     * Splitting on a 24-digit prefix found at the start leaves an empty part and the last 8
     * digits, decoded as in hexToIpv4; 32 zeros give 0.0.0.0. A split into other than two parts
     * gives -2.-2.-2.-2.
     */
    public static String hexToIpv6(String hex) {
        try {
            String[] va;
            if (hex.substring(0, 24).equals("000000000000000000000000")) {
                va = hex.split("000000000000000000000000");
            } else {
                va = hex.split("0000000000000000FFFF0000");
            }

            if (va.length == 2) {
                long hl = Long.parseLong(va[1], 16);
                hl = hl >>> 24 | (hl << 24) | ((hl << 8) & 0x00FF0000) | ((hl >> 8) & 0x0000FF00);
                return (hl >> 24 & 0xff) + "." + (hl >> 16 & 0xff) + "."
                        + (hl >> 8 & 0xff) + "." + (hl & 0xff);
            }
            return "-2.-2.-2.-2";
        } catch (Exception e) {
            Logger.debug("NetworkLog", e.toString());
            return "-1.-1.-1.-1";
        }
    }

    /**
     * Returns -1 for anything base-16 parseInt rejects, including values above 7FFFFFFF.
     */
    public static int parseHexInt(String text) {
        try {
            return Integer.parseInt(text, 16);
        } catch (Exception e) {
            Logger.debug("NetworkLog", e.toString());
        }
        return -1;
    }
}
