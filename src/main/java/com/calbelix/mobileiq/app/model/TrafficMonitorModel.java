/*
 * Samples device traffic, per-app traffic and process info at a fixed interval and pushes each
 * sample to the callback through onSuccess with type 1. start queues message 2, which sets the
 * shared collecting flag, reads the interval and posts three self-rescheduling tasks to the
 * executor handler. Each task reposts itself after intervalMs while collecting is true; once the
 * flag is cleared, each task returns on its next run without reposting, and the app and process
 * tasks also clear their ProcessMonitor lists.
 */
package com.calbelix.mobileiq.app.model;

import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calbelix.common.AppInfo;
import com.calbelix.common.ProcessMonitor;
import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.contract.TrafficPresenter;
import com.calbelix.mobileiq.constants.TrafficKeys;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.util.List;

public class TrafficMonitorModel extends BasicModel implements
        TrafficPresenter, TrafficKeys {
	
	private static final String TAG = "AppTrafficMonitorModel";
	
	/**
	 * Shared stop flag read by all three tasks; message 2 sets it and stopCollect clears it.
	 */
	private boolean collecting = false;
	private int intervalMs;
	/**
	 * Totals captured at construction, so the first traffic sample measures from object creation;
	 * each traffic run then replaces them.
	 */
	private long lastRxBytes = TrafficStats.getTotalRxBytes();
	private long lastTxBytes = TrafficStats.getTotalTxBytes();

	public TrafficMonitorModel() {
	    // Report code 17 is sent once per instance, at construction.
	    IManager.ManagerHolder.requireInstance().sendReport(17);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "AppTrafficMonitorModel:onPause stop collect info");
		stopCollect();
	}

	@Override
	public void start() {
		getExecutorHandler().sendEmptyMessage(2);
	}

    private void stopCollect() {
        Logger.debug(TAG, "stop collect info");
        collecting = false;
    }

    @Override
    protected void handleMessage2(Message msg) {
        switch (msg.what) {
            case 2:
                collecting = true;
                // Re-read on every start, so a changed resource value takes effect on the next
                // start.
                intervalMs = ResourceLoader
                        .getInteger("collect_info_duration");
                getExecutorHandler().post(trafficTask);
                getExecutorHandler().post(appInfoTask);
                getExecutorHandler().post(processInfoTask);
                break;
        }
    }
    
    
    private Runnable processInfoTask = new Runnable() {
		
		@Override
		public void run() {
			
			if (!collecting) {
				Logger.debug(TAG, "collect process info has been cancelled");
				if (ProcessMonitor.getInstance().processInfos != null) {
					ProcessMonitor.getInstance().processInfos.clear();
				}
				return;
			}
			
			Logger.debug(TAG, "start collect process info");

			// Processes are refreshed before CPU usage is computed; the Bundle carries only a
			// flag, no data.
			ProcessMonitor.getInstance().updateProcesses();
			ProcessMonitor.getInstance().updateCpuUsage();
			Bundle bundle = new Bundle();
			bundle.putBoolean("key_update_process_list_info", true);
			getCallback().onSuccess(1, bundle);
			

			Handler handler = getExecutorHandler();
			if (handler != null) {
				handler.postDelayed(this, intervalMs);
			}
			
		}
	};

    private Runnable appInfoTask = new Runnable() {

        @Override
        public void run() {

            if (!collecting) {
                Logger.debug(TAG, "collect app info has been cancelled");
                if (ProcessMonitor.getInstance().apps != null) {
                    ProcessMonitor.getInstance().apps.clear();
                }
                return;
            }
            Logger.debug(TAG, "start collect app info");

            try {
                ProcessMonitor.getInstance().loadInternetApps();
                List<AppInfo> list = ProcessMonitor.getInstance().apps;
                for (int i = 0; i < list.size(); i++) {
                    int uid = list.get(i).getVersionCode();
                    long receiveBytes = 0;
                    long sentBytes   = 0;
                    
                    // Below API 18 the per-uid counters come from TrafficStats; from 18 on, the
                    // TCP counts from ProcessMonitor are tried first, and TrafficStats is used if
                    // either is -1.
                    if (Build.VERSION.SDK_INT < 18) {
                    	receiveBytes = TrafficStats.getUidRxBytes(uid);
                    	sentBytes = TrafficStats.getUidTxBytes(uid);
                    } else {
                    	receiveBytes = ProcessMonitor.getInstance().getTcpReceived(uid);
                    	sentBytes    = ProcessMonitor.getInstance().getTcpSent(uid);
                    	if (receiveBytes == -1
                    			|| sentBytes == -1) {
                    		receiveBytes = TrafficStats.getUidRxBytes(uid);
                    		sentBytes    = TrafficStats.getUidTxBytes(uid);
                    	}
                    }

                    // Negative counts, such as TrafficStats.UNSUPPORTED (-1), are stored as 0.
                    if (receiveBytes < 0) {
                    	receiveBytes = 0;
                    }
                    if (sentBytes < 0) {
                    	sentBytes = 0;
                    }
                    // Received bytes go in through setCodeSize and sent bytes through setDataSize,
                    // in place on each AppInfo in the shared list.
                    list.get(i).setCodeSize(receiveBytes);
                    list.get(i).setDataSize(sentBytes);
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("key_update_app_list_info", true);
                getCallback().onSuccess(1, bundle);

                if (getExecutorHandler() != null) {
                    getExecutorHandler().postDelayed(this, intervalMs);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    };

	private Runnable trafficTask = new Runnable() {

		@Override
		public void run() {
			if (!collecting) {
				Logger.debug(TAG, "collect traffic info has been cancelled");
				return;
			}
			Logger.debug(TAG, "start collect traffic info");
			// Deltas since the previous run are halved: 4,000 bytes sent since last time gives
			// txBytes of 2,000.
			long txBytes = TrafficStats.getTotalTxBytes() - lastTxBytes;
			long rxBytes = TrafficStats.getTotalRxBytes() - lastRxBytes;
			txBytes = txBytes / 2;
			rxBytes = rxBytes / 2;

			// These fresh totals are the base for the next run's deltas and also feed the
			// wifiTraffic calculation below.
			lastRxBytes = TrafficStats.getTotalRxBytes();
			lastTxBytes = TrafficStats.getTotalTxBytes();

			String formatTraffic = null;

			long mobileTraffic = 0;
			long mRx = TrafficStats.getMobileRxBytes();
			// UNSUPPORTED readings are left out of the sum; if both are unsupported, mobileTraffic
			// stays 0 and all traffic counts toward wifiTraffic.
			if (mRx != TrafficStats.UNSUPPORTED) {
				mobileTraffic += mRx;
			}
			long mtx = TrafficStats.getMobileTxBytes();
			if (mtx != TrafficStats.UNSUPPORTED) {
				mobileTraffic += mtx;
			}

			// everything that did not go over the mobile network is counted as Wi-Fi
			long wifiTraffic = (lastRxBytes + lastTxBytes) - mobileTraffic;

			// With totals of 10,000 received and 5,000 sent and 6,000 mobile bytes, wifiTraffic is
			// 9,000 and the total shown is 15,000.
			Bundle bundle = new Bundle();
			bundle.putBoolean("key_update_traffic_info", true);
			// Rates use formatRate with both flags false; the cumulative mobile, Wi-Fi and total
			// values use both true, and mobile and Wi-Fi are wrapped in format strings from
			// resources.
			formatTraffic = CommonUtils2.formatRate(rxBytes, false, false);
			bundle.putString("key_on_update_rx", formatTraffic);
			formatTraffic = CommonUtils2.formatRate(txBytes, false, false);
			bundle.putString("key_on_update_tx", formatTraffic);
			formatTraffic = CommonUtils2.formatRate(mobileTraffic, true, true);
			formatTraffic = String.format(ResourceLoader.getString("mobiletraffic"), formatTraffic);
			bundle.putString("key_on_update_mobile_traffic", formatTraffic);
			formatTraffic = CommonUtils2.formatRate(wifiTraffic, true, true);
			formatTraffic = String.format(ResourceLoader.getString("wifitraffic"), formatTraffic);
			bundle.putString("key_on_update_wifi_traffic", formatTraffic);
			formatTraffic = CommonUtils2.formatRate((wifiTraffic + mobileTraffic), true, true);
			bundle.putString("key_on_update_total_traffic", formatTraffic);
			getCallback().onSuccess(1, bundle);
			
			// This repost keeps the traffic loop running every intervalMs until collecting is
			// cleared.
			getExecutorHandler().postDelayed(this, intervalMs);
		}
	};
}
