/*
 * Reads the current Wi-Fi link from WiFiUtil into a TestPosition: BSSID, SSID, signal level and
 * its judge, link speed, frequency, channel, and a count of nearby networks likely to interfere,
 * with its judge. It then broadcasts the same "WifiService" code 1 intent as the ping detector, so
 * listeners get the updated figures. countSignalWithSimilarFrequency derives the interference
 * count from the scan list.
 */
package com.zenritor.network.sdk.quality;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenritor.network.sdk.bean.TestPosition;
import com.zenritor.network.sdk.util.EmptyUtils;
import com.zenritor.network.sdk.util.ScoreJudge;
import com.zenritor.network.sdk.util.WiFiUtil;

import java.util.List;

/**
 * @desc: RouterDetector
 */
public class RouterDetector {
    private final WiFiUtil wiFiUtil;

    public RouterDetector(WiFiUtil wiFiUtil) {
        this.wiFiUtil = wiFiUtil;
    }

    public void checkRouterInfo(Context context, TestPosition testPosition) {
        wiFiUtil.startScan(context);
        testPosition.setMac(wiFiUtil.getBSSID());
        testPosition.setAccessPoint(wiFiUtil.getSSID());
        testPosition.setFieldStrength(wiFiUtil.getCurrentLevel(context));
        testPosition.setFsJudge(ScoreJudge.getFieldStrengthJudge(testPosition.getFieldStrength()));
        // A level of -75 or lower, say -80, shows a toast asking the user to enable location
        // permission; the level is still stored as read.
        if(testPosition.getFieldStrength()<=-75){
            Toast.makeText(context,"无法获取准确的场强信息，请确认开启当前应用的GPS定位权限",Toast.LENGTH_SHORT).show();
        }
        testPosition.setBandwidth(String.valueOf(wiFiUtil.getLinkSpeed()));
        testPosition.setFrequency(String.valueOf(wiFiUtil.getCurrentFrequency(context)));
        testPosition.setChannel(String.valueOf(wiFiUtil.getCurrentChannel(context)));
        testPosition.setAdjacentChannelInterference(countSignalWithSimilarFrequency(wiFiUtil.getCurrentFrequency(context), wiFiUtil.getWifiList()));
        testPosition.setCiJudge(ScoreJudge.getInterfereJudge(testPosition.getAdjacentChannelInterference()));

        Intent intent = new Intent();
        intent.setAction("WifiService");
        intent.putExtra("code", 1);
        intent.putExtra("fieldStrength", testPosition.getFieldStrength() + "");
        intent.putExtra("pingDelay", testPosition.getPingDelay() + "");
        intent.putExtra("packageLoss", testPosition.getPackageLoss() + "");
        intent.putExtra("adjacentChannelInterference", testPosition.getAdjacentChannelInterference() + "");
        context.sendBroadcast(intent);
    }

    //认为和当前AP同频的信号数量有相邻频干扰
    //统计的是列表前8个中场强不低于-75dB的
    private int countSignalWithSimilarFrequency(int currentFrequency, List<ScanResult> wifiList) {
        boolean isBand24G = WiFiUtil.is24GHz(currentFrequency);
        int currentChannel = WiFiUtil.getChannelByFrequency(currentFrequency);
        //2.4G信号只要信道间隔小于5则认为有邻频干扰
        if (!EmptyUtils.isEmpty(wifiList)) {
            // i counts every entry looked at, weak ones and the device's own BSSID included, so
            // only the first eight list entries are ever examined.
            int i = 0;
            int countSimilar = 0;
            for (ScanResult scan : wifiList) {
                //只计算前8个
                if (i >= 8) {
                    break;
                }
                //只计算场强不低于-75dB的
                //防误识别去除自己的信号
                if (scan.level >= -75 && !TextUtils.equals(wiFiUtil.getBSSID(), scan.BSSID)) {
                    //处于同一频点的干扰
                    if (currentFrequency == scan.frequency) {
                        // Any network on exactly the current frequency counts, in either band.
                        countSimilar++;
                    } else if (isBand24G && WiFiUtil.is24GHz(scan.frequency)) {
                        int changeChannel = WiFiUtil.getChannelByFrequency(scan.frequency);
                        int count = Math.abs(currentChannel - changeChannel);
                        // On 2.4 GHz a channel gap of 1 to 4 counts: on channel 6, a network on
                        // channel 3 (gap 3) counts and one on channel 11 (gap 5) does not; 5 GHz
                        // networks on another frequency never count.
                        if (count > 0 && count < 5) {
                            countSimilar++;
                        }
                    }
                }
                i++;
            }
            return countSimilar;
        }
        // An empty scan list gives no interference.
        return 0;
    }


}
