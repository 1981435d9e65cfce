/*
 * Measures latency and packet loss for a test point: run pings each resolvable host in order, up
 * to five times per host, and stops at the first host that answered at least once. It then writes
 * the loss percentage, minimum delay and their judges into the shared TestPosition, broadcasts
 * field strength, delay, loss and interference as a "WifiService" intent with code 1, and marks
 * the detector complete. pingAddress collects the per-host statistics.
 */
package com.zenritor.network.sdk.quality;

import android.content.Context;
import android.content.Intent;

import com.zenritor.network.sdk.bean.TestPosition;
import com.zenritor.network.sdk.util.LogUtil;
import com.zenritor.network.sdk.util.ScoreJudge;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;
import com.stealthcopter.networktools.ping.PingTools;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * @desc: ping检测
 */
public class PingDetector extends Detector {
    //ping最多5次
    private static final int PING_MAX_CNT = 5;
    /**
     * Tried in order, the local gateway addresses first and then public hosts; the first address
     * with any reply ends the loop. The setting "zenritor.ping.hosts" (comma-separated, read for each
     * detector) replaces the list; runs and tests here point it at this machine (see pom.xml).
     */
    private final String[] IP_ADDRESS_LIST = System.getProperty("zenritor.ping.hosts", "192.168.1.1,192.168.0.1,www.baidu.com,www.sina.com,www.sohu.com").split(",");
    private Context mContext;

    public PingDetector(Context context, TestPosition testPosition) {
        super(testPosition);
        mContext = context;
    }

    @Override
    public void run() {
        // After the loop this holds the stats of the last host pinged, so when no host answers,
        // the final resolvable host's figures are the ones reported.
        PingStats pingStats = null;
        InetAddress addr = null;
        for (int i = 0; i < IP_ADDRESS_LIST.length; i++) {
            try {
                addr = InetAddress.getByName(IP_ADDRESS_LIST[i]);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // An unresolvable name is skipped and the next entry is tried.
                addr = null;
            }
            if (addr != null) {
                LogUtil.d("=== ping(" + IP_ADDRESS_LIST[i] + ")===");
                pingStats = pingAddress(addr);
                LogUtil.d(pingStats.toString());
                //有回包即停止，否则换下一个地址
                if (pingStats.getPacketsLost() < pingStats.getNoPings()) {
                    break;
                }
            }
        }


        // Loss is lost pings over pings actually sent, times 100: five sent with one lost gives
        // 20.0, and probing that stopped after one failed ping gives 1 of 1, so 100.0.
        float packageLoss = (float) pingStats.getPacketsLost() / pingStats.getNoPings() * 100;
        testPosition.setPackageLoss(packageLoss);
        testPosition.setPlJudge(ScoreJudge.getPkgLossJudge(packageLoss));
        // Delay is the fastest successful reply, not the average.
        testPosition.setPingDelay(pingStats.getMinTimeTaken());
        testPosition.setPdJudge(ScoreJudge.getPingDelayJudge(pingStats.getMinTimeTaken()));

        Intent intent = new Intent();
        intent.setAction("WifiService");
        intent.putExtra("code", 1);
        // Values go out as strings and include fields that other detectors fill, so the receiver
        // sees the whole test point so far.
        intent.putExtra("fieldStrength", testPosition.getFieldStrength() + "");
        intent.putExtra("pingDelay", testPosition.getPingDelay() + "");
        intent.putExtra("packageLoss", testPosition.getPackageLoss() + "");
        intent.putExtra("adjacentChannelInterference", testPosition.getAdjacentChannelInterference() + "");
        mContext.sendBroadcast(intent);
        setTestCompleted(true);
    }

    /**
     * Sends one ping per round for at most PING_MAX_CNT rounds. Errored pings count as failures,
     * and the rest feed min, max and total time, with -1 marking min and max unset until the first
     * success. The first unreachable result stops the rounds early.
     */
    private PingStats pingAddress(InetAddress addr) {
        float msMin = -1;
        float msMax = -1;
        float msTot = 0;
        int thisPingNo = 0;
        int numFails = 0;
        while (thisPingNo < PING_MAX_CNT) {
            PingResult pingResult = PingTools.doPing(addr, 1000);
            LogUtil.d(pingResult.toString());
            thisPingNo++;
            //Basic validation
            if (pingResult.hasError()) {
                numFails++;
            } else {
                float thisTime = pingResult.getTimeTaken();
                if (msMax == -1 || thisTime > msMax) msMax = thisTime;
                if (msMin == -1 || thisTime < msMin) msMin = thisTime;
                msTot += thisTime;
            }
            if (!pingResult.isReachable()) {
                break;
            }
        }
        return new PingStats(addr, thisPingNo, numFails, msTot, msMin, msMax);
    }
}
