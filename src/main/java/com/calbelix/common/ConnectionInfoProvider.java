package com.calbelix.common;

import com.calbelix.network.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sockets of the device from /proc/net, all of them or those of one process.
 */
public class ConnectionInfoProvider {
    private static final ConnectionInfoProvider INSTANCE = new ConnectionInfoProvider();

    public static ConnectionInfoProvider getInstance() {
        return INSTANCE;
    }

    public List<ConnectionInfo> getConnections() {
        List<ConnectionInfo> result = new ArrayList<ConnectionInfo>();
        for (List<ConnectionInfo> list : SystemUtils.getNetConnections().values()) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * The sockets owned by the process's uid; the tables list sockets per uid, not per pid.
     */
    public ArrayList<ConnectionInfo> getConnections(String pid, String uid) {
        Map<String, List<ConnectionInfo>> map = SystemUtils.getNetConnections();
        List<ConnectionInfo> list = map.get(uid);
        return list == null ? new ArrayList<ConnectionInfo>() : new ArrayList<ConnectionInfo>(list);
    }
}
