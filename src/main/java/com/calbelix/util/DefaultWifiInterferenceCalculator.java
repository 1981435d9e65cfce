/*
 * Rates interference on a target frequency as 10 minus the strongest overlapping neighbour's
 * signal level on a 0-4 scale. Results therefore run from 6 to 10, and 10 means nothing overlaps,
 * which includes an empty list.
 */
package com.calbelix.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class DefaultWifiInterferenceCalculator implements WifiInterferenceCalculator {

	@Override
	public int calculateInterference(List<ScanResult> scanResult, int frequency, String bssid) {
		int maxScore = 0;
		for (ScanResult result : scanResult) {
			// Skips the target network itself, so bssid must be non-null.
			if (bssid.equals(result.BSSID)) {
				continue;
			}

			if (Build.VERSION.SDK_INT >= 23) {
				int channelWidth = (Integer) ReflectionUtil.getField(result, "channelWidth");
				int center0 = (Integer) ReflectionUtil.getField(result, "centerFreq0");
				// With no centre frequency, the primary frequency is used. For width code 1, a
				// centre 20 MHz or more away is averaged with the primary, so 2412 and 2432 give
				// 2422.
				if (center0 == 0) {
					center0 = result.frequency;
				} else if (channelWidth == 1 && Math.abs(result.frequency - center0) >= 20) {
					center0 = (center0 + result.frequency) / 2;
				}
				// half of the channel width (20/40/80/160 MHz)
				int freqOffset = 0;
				switch (channelWidth) {
				case 0:
					freqOffset = 10;
					break;
				case 1:
					freqOffset = 20;
					break;
				case 2:
					freqOffset = 40;
					break;
				case 3:
					freqOffset = 80;
					break;
				}

				// Width codes outside 0-3 leave freqOffset at 0, so only an exact centre match
				// counts.
				if (frequency >= center0 - freqOffset && frequency <= center0 + freqOffset) {
					maxScore = Math.max(maxScore, WifiManager.calculateSignalLevel(result.level, 5));
				}
			} else {
				int offset = 10;
				if (frequency <= 5000) {
					offset = 11;
				}

				if (frequency >= result.frequency - offset && frequency <= result.frequency + offset) {
					maxScore = Math.max(maxScore, WifiManager.calculateSignalLevel(result.level, 5));
				}
			}
		}

		return 10 - maxScore;
	}

}
