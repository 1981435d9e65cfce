package com.calbelix.util;

import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiInterferenceCalculator {

	/**
	 * 计算干扰程度
	 * 
	 * @param scanResult
	 *            扫描结果
	 * @param frequency
	 *            目标频率
	 * @param bssid
	 *            目标BSSID
	 * @return 干扰程度
	 */
	public int calculateInterference(List<ScanResult> scanResult, int frequency, String bssid);
}
