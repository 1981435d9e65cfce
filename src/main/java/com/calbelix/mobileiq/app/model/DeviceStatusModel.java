/*
 * Collects device status on the executor thread and reports it through the callback. The request
 * methods post codes 0, 1 and 2, and handleMessage2 runs the matching update, which answers with
 * onSuccess under the same code. Network info turns the current network label into a signal level,
 * a signal text and a display name. System info reports CPU and RAM as whole percentages, and
 * traffic info reports this app's byte deltas between successive calls, keeping the last counts
 * and a running total in fields.
 */
package com.calbelix.mobileiq.app.model;

import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.ServiceState;
import android.text.TextUtils;

import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.app.contract.ViewModel;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.CommonUtils2;

public class DeviceStatusModel extends BasicModel
	implements ViewModel {
	private int appUid = 0;
	private long lastRxBytes = 0;
	private long lastTxBytes = 0;
	private long totalBytes = 0;
	
	public DeviceStatusModel() {
		super(3);
		// UID whose receive and transmit counters updateTrafficInfo reads.
		appUid = IManager.ManagerHolder.requireInstance().getSystemManager().getAppUid();
	}
	
	@Override
	protected void handleMessage2(Message msg) {
		switch (msg.what) {
		case 1:
			updateSystemInfo();
			break;
		case 0:
			updateNetworkInfo();
			break;
		case 2:
			updateTrafficInfo();
			break;
		}
	}
	
	@Override
	public void requestNetworkInfo() {
		getExecutorHandler().sendEmptyMessage(0);
	}

	@Override
	public void requestSystemInfo() {
		getExecutorHandler().sendEmptyMessage(1);
	}
	
	@Override
	public void requestTrafficInfo() {
		getExecutorHandler().sendEmptyMessage(2);
	}

	private void updateNetworkInfo() {
		String netType = SystemManager.getInstance().getNetworkLabel();
		int signalStrength = 0;
		int rssi = 0;
		String signalName = "";
		// wired connection
		if (netType.equals("\u6709\u7ebf") && IManager.ManagerHolder.requireInstance().getApplicationManager().getConfig().getEthernetConnect() == 1) {
			// With the network card down or no preferred IP, the wired case shows as disabled.
			// Integer.MIN_VALUE and MAX_VALUE in rssi then act as markers for an empty signal text
			// and the in-service text.
			if (!(SystemManager.isNCardUp()) || TextUtils.isEmpty(SystemManager.getInstance().getPreferredIp())) {
				netType = ResourceLoader.getString("network_disable");
				rssi = Integer.MIN_VALUE;
			} else {
				rssi = Integer.MAX_VALUE;
				signalStrength = Integer.MAX_VALUE;
			}
		} else if (!netType.equals("WiFi")) {
			signalStrength = SystemManager.getInstance().getLteSignalValue();
			rssi = SystemManager.getInstance().getMobileSignalStrength();
		} else {
			WifiInfo wifiInfo = SystemManager.getInstance().ensureWifiManager().getConnectionInfo();
			rssi = wifiInfo.getRssi();
			// A reading more than 200 below zero is clamped to -113 before being mapped to a level
			// of 0 to 4.
			if (rssi * -1 > 200) {
				rssi = -113;
			}
			int level = WifiManager.calculateSignalLevel(rssi, 5);
			signalStrength = level;
		}
		signalName = String.format("%d dBm", rssi);
		if (rssi == Integer.MIN_VALUE) {
			signalName = "";
		} else if (rssi == Integer.MAX_VALUE) {
			signalName = ResourceLoader.getString("state_in_service");
		} else if ((rssi == -1 || rssi == 0) && SystemManager.getInstance().hasLteSignal() && ! netType.equals("WiFi")) {
			if (SystemManager.getInstance().serviceState == ServiceState.STATE_IN_SERVICE) {
				signalName = ResourceLoader.getString("state_in_service");
			} else if (SystemManager.getInstance().serviceState == ServiceState.STATE_EMERGENCY_ONLY) {
				signalName = ResourceLoader.getString("state_emergency_only");
			} else if (SystemManager.getInstance().serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
				signalName = ResourceLoader.getString("state_out_service");
			} else if (SystemManager.getInstance().serviceState == ServiceState.STATE_POWER_OFF) {
				signalName = ResourceLoader.getString("state_out_service");
			}
		}
		if(netType.equals("No Net")) {
			netType = ResourceLoader.getString("network_disable");
			signalName = "";
			signalStrength = 0;
		}
		// Blanks the text when no network is available and the operator type is 0; this also
		// covers the wired in-service marker, since MAX_VALUE is at least -1.
		if (rssi >= -1 && !IManager.ManagerHolder.requireInstance().isNetworkAvailable() && SystemManager.getInstance().getOperatorType() == 0) {
			signalName = "";
		}
		Bundle extra = new Bundle();
		extra.putBoolean("key_update_net_info", true);
		extra.putInt("key_signal_level", signalStrength);
		extra.putString("key_signal_name", signalName);
		extra.putString("key_net_type", netType);
		getCallback().onSuccess(0, extra);
	}

	private void updateSystemInfo() {
		double cpuUsed = SystemManager.getInstance().getCpuUsagePercent();
		// RAM usage is refreshed before getRamUsedPercent reads it.
		SystemManager.getInstance().refreshRamUsage();
		double usedPercent;
		// Both readings are capped at 100 and truncated, so 57.9 shows as "57%".
		if (cpuUsed > 100) {
			cpuUsed = 100;
		}
		usedPercent = SystemManager.getInstance().getRamUsedPercent();
		if (usedPercent > 100) {
			usedPercent = 100;
		}
		Bundle extra = new Bundle();
		extra.putBoolean("key_update_system_info", true);
		extra.putString("key_memory_usage", String.format("%d%%", (int)(usedPercent)));
		extra.putString("key_cpu_usage", String.format("%d%%", (int)(cpuUsed)));
		getCallback().onSuccess(1, extra);
	}
	
	private void updateTrafficInfo() {
		long nowRX = TrafficStats.getUidRxBytes(appUid);
		long nowTX = TrafficStats.getUidTxBytes(appUid);
		// The first call, or any call while a baseline is still 0, only records baselines and
		// reports nothing. Later calls report bytes since the previous call: going from 1000
		// received and 500 sent to 1600 and 700 reports 600 and 200, and adds 800 to the total.
		if (lastRxBytes != 0 && lastTxBytes != 0) {
			long realRX = nowRX - lastRxBytes;
			long realTX = nowTX - lastTxBytes;
			totalBytes += realRX + realTX;
			lastRxBytes = nowRX;
			lastTxBytes = nowTX;
			String realRXS = CommonUtils2.formatRate(realRX, false, false);
			String realTXS = CommonUtils2.formatRate(realTX, false, false);
			String totalBytesS = CommonUtils2.formatRate(totalBytes, false, true);
			Bundle extra = new Bundle();
			extra.putBoolean("key_update_traffic_info", true);
			extra.putString("key_str_rx", realRXS);
			extra.putString("key_str_tx", realTXS);			
			extra.putString("key_total_bytes", totalBytesS);
			extra.putLong("key_rx", realRX);
			extra.putLong("key_tx", realTX);
			getCallback().onSuccess(2, extra);	
		} else {
			lastRxBytes = nowRX;
			lastTxBytes = nowTX;
		}		
	}
}
