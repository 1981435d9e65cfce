/*
 * Static, process-wide counters for bytes sent, bytes received and elapsed time since the last
 * reset. Each getTxBytes or getRxBytes call samples the device totals from TrafficStats and adds
 * the positive change since its previous sample. Call reset first so the baselines and the start
 * time are current.
 */
package com.calbelix.mobileiq.bean;

import android.net.TrafficStats;

import com.calbelix.util.CommonUtils2;

public class TrafficMonitor {
	private static long startTime = 0;
	private static long lastTxBytes = 0;
	private static long txBytes = 0;
	private static long lastRxBytes = 0;
	private static long rxBytes = 0;

	public static void reset() {
		recordStartTime();
		resetTxBytes();
		resetRxBytes();
	}

	public static long getElapsedTime() {
		// The result is in microseconds since recordStartTime. Before that is ever called,
		// startTime is 0 and the raw clock value is returned.
		return CommonUtils2.nanoTimeMicros() - startTime;
	}

	public static long getTxBytes() {
		long trafficData = TrafficStats.getTotalTxBytes();

		long increment = 0;
		// Only growth is counted. For example, last 1000 and now 1500 adds 500. If the total then
		// falls to 200, nothing is added and 200 becomes the new baseline.
		if (trafficData - lastTxBytes > 0) {
			increment = trafficData - lastTxBytes;
		}
		lastTxBytes = trafficData;
		txBytes += increment;
		return txBytes;
	}

	public static long getRxBytes() {
		long trafficData = TrafficStats.getTotalRxBytes();

		long increment = 0;
		if (trafficData - lastRxBytes > 0) {
			increment = trafficData - lastRxBytes;
		}
		lastRxBytes = trafficData;
		rxBytes += increment;
		return rxBytes;
	}

	public static void recordStartTime() {
		startTime = CommonUtils2.nanoTimeMicros();
	}

	public static void resetTxBytes() {
		// The baseline is set to the current total so that bytes moved before the reset are
		// excluded.
		lastTxBytes = TrafficStats.getTotalTxBytes();
		txBytes = 0;
	}

	public static void resetRxBytes() {
		lastRxBytes = TrafficStats.getTotalRxBytes();
		rxBytes = 0;
	}
}
