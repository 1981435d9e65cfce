package com.zenritor.network.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenritor.network.sdk.bean.TestPosition;
import com.zenritor.network.sdk.quality.PingDetector;
import com.zenritor.network.sdk.quality.RouterDetector;
import com.zenritor.network.sdk.quality.SpeedDetector;
import com.zenritor.network.sdk.util.WiFiUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The design screen for one position: runs the router, ping and speed detectors on a TestPosition, shows
 * the values they broadcast ("WifiService") and, when the speed test reports the position
 * ("WifiServiceReceiver", code "upSpeed"), returns the report with the network info as RESULT_OK.
 */
public class NetworkDesignActivity extends Activity {
    private final TestPosition testPosition = new TestPosition();
    private TextView textValues;
    private String upload = "-";
    private Intent lastValues = new Intent();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("WifiServiceReceiver".equals(intent.getAction())) {
                if ("upSpeed".equals(intent.getStringExtra("code"))) {
                    finishWithReport((TestPosition) intent.getSerializableExtra("testPosition"));
                }
                return;
            }
            if (intent.getIntExtra("code", 0) == 3) {
                upload = intent.getStringExtra("upload");
            } else {
                lastValues = intent;
            }
            textValues.setText(getString(R.string.netdesign_values, lastValues.getStringExtra("fieldStrength"),
                    lastValues.getStringExtra("pingDelay"), lastValues.getStringExtra("packageLoss"),
                    lastValues.getStringExtra("adjacentChannelInterference"), upload));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textValues = new TextView(this);
        textValues.setText(R.string.netdesign_running);
        setContentView(textValues);
        IntentFilter filter = new IntentFilter("WifiService");
        filter.addAction("WifiServiceReceiver");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        new RouterDetector(new WiFiUtil(this)).checkRouterInfo(this, testPosition);
        final Context context = getApplicationContext();
        new Thread(() -> {
            new PingDetector(context, testPosition).run();
            new SpeedDetector(context, testPosition).run();
        }).start();
    }

    private void finishWithReport(TestPosition position) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("networkInfo", NetworkSdk.getInstance().getNetworkInfo());
        report.put("testPosition", position);
        setResult(RESULT_OK, new Intent().putExtra("report", new Gson().toJson(report)));
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
