package com.calbelix.mobileiq.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.activity.BaseActivity;

/**
 * Dialogs and settings jumps the screens share: back-key exit, GPS prompt, network settings,
 * failed-report choice and APN/network repair.
 */
public class GpsHelper {

    /** Back on a home screen: the double-back exit of BaseActivity. */
    public static void handleBackKey(Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).exitOnDoubleBack();
        } else {
            activity.finish();
        }
    }

    /** With GPS off, asks to open the location settings. */
    public static void checkGpsEnabled(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        confirm(activity, R.string.gps_disabled_tip, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public static void showGpsDialog(Activity activity) {
        checkGpsEnabled(activity);
    }

    public static void openLocationSettings(Activity activity) {
        checkGpsEnabled(activity);
    }

    public static void openGpsSettings(Activity activity) {
        checkGpsEnabled(activity);
    }

    /** Server not reachable: asks to open the network settings. */
    public static void showSettingsDialog(Activity activity) {
        confirm(activity, R.string.start_network_service_tip, Settings.ACTION_WIRELESS_SETTINGS);
    }

    public static void showLocationPrompt(Activity activity) {
        showSettingsDialog(activity);
    }

    public static void openWirelessSettings(Activity activity) {
        showSettingsDialog(activity);
    }

    /** The operator network failed in a diagnosis: same prompt. */
    public static void onDiagnosisEvent(Activity activity) {
        showSettingsDialog(activity);
    }

    /** A report that failed to upload: retry, keep it for later, or discard it. */
    public static void showReportFailedDialog(Activity activity, final Runnable retry,
            final Runnable keep, final Runnable discard) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.information)
                .setMessage(R.string.report_failed_tip).setCancelable(false)
                .setPositiveButton(R.string.report_retry, run(retry))
                .setNeutralButton(R.string.report_keep, run(keep))
                .setNegativeButton(R.string.report_discard, run(discard)).show();
    }

    public static void showRetryDialog(Activity activity, Runnable retry, Runnable keep,
            Runnable discard) {
        showReportFailedDialog(activity, retry, keep, discard);
    }

    public static void checkGps(Activity activity, Runnable retry, Runnable keep, Runnable discard) {
        showReportFailedDialog(activity, retry, keep, discard);
    }

    /** Restarts the network: Wi-Fi off and on again. */
    public static void restart(Activity activity) {
        WifiManager wm = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.isWifiEnabled()) {
            wm.setWifiEnabled(false);
            wm.setWifiEnabled(true);
        }
    }

    /** The APN cannot be written without root: offers the system's APN settings. */
    public static void manualFixApn(Activity activity) {
        confirm(activity, R.string.calbelix_fix_apn_root, Settings.ACTION_APN_SETTINGS);
    }

    private static void confirm(final Activity activity, int message, final String action) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.information).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(action));
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private static DialogInterface.OnClickListener run(final Runnable r) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                r.run();
            }
        };
    }
}
