/*
 * Model contract for a test run: load configuration, start against a network and host with a data
 * map, export queued results, stop.
 */
package com.calbelix.mobileiq.app.contract;

import java.util.Map;
import java.util.Queue;

public interface MapModel extends ModelBase {

    public void loadConfig();

    public void startTest(int network, String host, Map<String, Object> data);

    public void exportResults(Map<String, Queue<String>> inputQueues);

    public abstract void stop();
}
