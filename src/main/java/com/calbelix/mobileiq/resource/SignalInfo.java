package com.calbelix.mobileiq.resource;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class SignalInfo {

	String signalText;

	PhoneStateListener signalListener;

	public  String getWifiSignal(Context context) {
		Context ctx = context;
		    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    // The RSSI is returned with "dBm" appended, for example "-55dBm".
		    int wifi = wifiInfo.getRssi();//获取wifi信号强度
		return  wifi + "dBm";


	}

	/**
	 * signalText is only set later by the listener callback, so this returns whatever an earlier
	 * callback stored, or null before the first one. A listener is registered once, on the first
	 * call made while a SIM is present.
	 */
	public  String getMobileSignal(Context context) {



		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT && signalListener == null) {
			tm.listen(signalListener = new PhoneStateListener() {
				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
					super.onSignalStrengthsChanged(signalStrength);
					int phoneMobile = signalStrength.getGsmSignalStrength();
					// For example, a value of 20 gives 20 * 2 - 113 = -73.
					int asu = phoneMobile * 2 - 113; // asu 与 dBm 之间的换算公式
					if (asu < 0) {
						signalText = asu + "dBm";
					}
				}
			},PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		}
		return signalText;}



}
