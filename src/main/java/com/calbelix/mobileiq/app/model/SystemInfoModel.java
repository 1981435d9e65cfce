/*
 * Gathers a snapshot of the device's cell, signal and location state and reports it through the
 * model callback. start only posts one message to the executor handler. handleMessage2 then builds
 * the Bundle on that handler's thread, so each start call yields at most one report, and none when
 * SystemManager returns no instance.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.common.GeoPoint;
import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.app.contract.LifecycleModel;
import com.calbelix.mobileiq.constants.BasicInfoKeys;

/**
 * A class to get the basic information
 * */
public class SystemInfoModel extends BasicModel implements LifecycleModel,
		BasicInfoKeys {

	private static final int WHAT_UPDATE_SYS_BASIC_INFO = 1;

	/**
	 * Constructor
	 */
	public SystemInfoModel() {
		super(-1);

	}

	@Override
	public void start() {
		this.getExecutorHandler().sendEmptyMessage(WHAT_UPDATE_SYS_BASIC_INFO);
	}

	private void sendSystemInfo() {
		SystemManager manager = SystemManager.getInstance();
		if (manager != null) {
			// update the current tracking area
			long cellId = manager.getCellId();
			int lac = manager.getLac2();

			// The tracking area is the area code and cell id joined by a dash; for example, lac
			// 4120 and cellId 27345 give "4120-27345".
			String currentTracking = String.format("%d-%d", lac, cellId);

			manager.refreshLocation();
			GeoPoint gp = manager.getCurrentLocation();
			String latitude = "0", longitude = "0";

			if (gp != null) {
				// Coordinates are rounded to one decimal, so 31.2304 becomes "31.2"; without a
				// location both values stay "0".
				latitude = String.format("%.1f", gp.latitude);
				longitude = String.format("%.1f", gp.longitude);
			}

			int singal = SystemManager.getInstance().getMobileSignalStrength();
			// get the sim status
			String simState = SystemManager.getInstance().getSimStateName();
			String stationSignal = "";
			// The signal is shown in dBm only when the SIM state name is READY, so -85 gives "-85
			// dbm". Any other state, or null, shows the simNoReady resource text instead.
			if (simState != null && simState.equals("READY"))// 先判断卡是否就绪
			{
				stationSignal = String.format("%d dbm", singal);
			} else {
				stationSignal = ResourceLoader.getString("simNoReady");
			}

			int lteLevel = SystemManager.getInstance().getLteSignalValue();
			Bundle b = new Bundle();
			b.putBoolean("key_on_updte_basic_info", true);
			b.putString("key_on_update_current_telephony",
					currentTracking);
			b.putString("key_on_update_station_singal",
					stationSignal);
			b.putString("key_on_udpate_latitude", latitude);
			b.putString("key_on_udpate_longitude", longitude);
			b.putInt("key_on_udpate_signal_level", lteLevel);
			getCallback().onSuccess(0, b);
		}
	}

	@Override
	protected void handleMessage2(Message msg) {
		switch (msg.what) {
		case WHAT_UPDATE_SYS_BASIC_INFO:
			sendSystemInfo();
			break;
		default:
			break;
		}
	}
}
