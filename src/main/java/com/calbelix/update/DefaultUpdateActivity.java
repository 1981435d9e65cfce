/*
 * Dialog-styled screen that shows an available update and follows its download. An intent with the
 * check action fills in the current and latest versions and reads forceUpgrade from the version
 * JSON. An intent with the download action updates the percent text, or brings back the choice
 * buttons on cancel or error. forceUpgrade decides whether cancel, back and download progress may
 * close the dialog, or whether the app is told to exit with FORCE_EXIT_APPLICATION_ACTION. The
 * activity also listens for that broadcast to finish itself.
 */
package com.calbelix.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.mobileiq.R;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import org.json.JSONObject;

public class DefaultUpdateActivity extends Activity {
    private static final String TAG = "DefaultUpdateActivity";

    private TextView contentText, percentText;
    private Button okButton, cancelButton;
    private Button exitButton;
    private UpdateManager updateManager;
    /**
     * False until applyForceUpgradeState reads it from a check-result intent. It controls back
     * handling, whether download progress closes the dialog, and which listener the cancel button
     * gets.
     */
    private boolean forceUpgrade;
    private BroadcastReceiver forceExitReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);

        getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_update);
        // A tap outside the dialog window does not close it.
        setFinishOnTouchOutside(false);

        contentText = (TextView) findViewById(R.id.update_content);
        percentText = (TextView) findViewById(R.id.update_percent);
        okButton = (Button) findViewById(R.id.update_ok);
        cancelButton = (Button) findViewById(R.id.update_cancel);
        exitButton = (Button) findViewById(R.id.update_exit);

        // On a fresh create forceUpgrade is still false, so cancelListener is set here;
        // applyForceUpgradeState swaps it once the bundle has been read.
        cancelButton.setOnClickListener(forceUpgrade ? forceExitListener : cancelListener);
        okButton.setOnClickListener(okListener);
        exitButton.setOnClickListener(exitListener);

        //获取Activity版本管理器
        updateManager = UpdateManager.UpdateManagerFactory.getInstanceForActivity(this);
        // Marks this activity enabled in the update config; okListener keeps it enabled only for a
        // forced upgrade, and cancelListener disables it.
        updateManager.getConfig().setComponentEnabled(DefaultUpdateActivity.class, true);

        //handle the intent param
        handleIntent(getIntent());

        //register force broadcast receiver
        registerForceExitReceiver();
    }

    private void registerForceExitReceiver() {
        if (forceExitReceiver == null) {
            forceExitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Finishes on the force-exit broadcast, which forceExitListener sends, so
                    // every instance registered for it closes.
                    if (UpdateConstants.FORCE_EXIT_APPLICATION_ACTION.equals(intent.getAction())) {
                        finish();
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UpdateConstants.FORCE_EXIT_APPLICATION_ACTION);
        // From API 33 the receiver is registered as not exported; below that, senders must hold
        // the package-prefixed permission named here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(forceExitReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(forceExitReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void unregisterForceExitReceiver() {
        if (forceExitReceiver != null) {
            // Clearing the field makes a repeated call do nothing and lets
            // registerForceExitReceiver build a fresh receiver.
            unregisterReceiver(forceExitReceiver);
            forceExitReceiver = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later check result or progress update delivered to a running instance is handled the
        // same way as the intent that created it.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterForceExitReceiver();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // The action comes from the EXTRA_ACTION extra, not from Intent.getAction; any other
        // value, including a missing extra, closes the activity.
        String action = intent.getStringExtra(UpdateConstants.EXTRA_ACTION);
        Bundle bundle = intent.getExtras();
        if (UpdateConstants.CHECK_LATEST_VERSION_ACTION.equals(action)) {
            handleCheckResult(bundle);
        } else if (UpdateConstants.DOWNLOAD_LATEST_VERSION_ACTION.equals(action)) {
            Logger.info(CommonUtils2.bundleToJson(bundle));
            handleDownloadProgress(bundle);
        } else {
            Logger.debug(TAG, "Unknown action: " + action);
            finish();
        }
    }

    private void handleCheckResult(Bundle bundle) {
        // Missing or invalid version data closes the dialog before any view is filled in.
        if (!isValidUpdateBundle(bundle)) {
            finish();
            return;
        }
        showVersionInfo(bundle);
        applyForceUpgradeState(bundle);
    }

    private void setUpdateButtonsVisible(boolean visible) {
        // true shows ok and cancel and hides exit; false leaves only exit, which is the state used
        // while a download runs.
        exitButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        okButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void handleDownloadProgress(Bundle bundle) {
        //如果是强制升级则不能退出界面
        if (!forceUpgrade) {
            // finish only schedules closing, so the steps below still run and update the views.
            finish();
        }

        int error = bundle.getInt(UpdateConstants.EXTRA_DOWNLOAD_ERROR, 0);
        boolean canceled = bundle.getBoolean(UpdateConstants.EXTRA_DOWNLOAD_CANCELED, false);
        // A cancel is checked before an error; either one brings back ok and cancel so the user
        // can choose again.
        if (canceled) {
            setUpdateButtonsVisible(true);
            return;
        }

        // Any positive error code counts as a failure; a missing value reads as 0, which means no
        // error.
        if (error > 0) {
            Toast.makeText(this, R.string.download_error, Toast.LENGTH_SHORT).show();
            setUpdateButtonsVisible(true);
            return;
        }

        String percent = bundle.getString(UpdateConstants.EXTRA_DOWNLOAD_PERCENT, "");
        // A progress update without a percent string leaves the views unchanged.
        if (TextUtils.isEmpty(percent)) {
            return;
        }

        setUpdateButtonsVisible(false);

        //This value has '-'
        percent = percent.replaceAll("-", "");
        // The percent arrives already formatted, for example 45.67%, and is placed into the
        // download_percent format string.
        percentText.setText(String.format(getString(R.string.download_percent), percent));
    }

    private void showVersionInfo(Bundle bundle) {
        String currentVersionName = bundle.getString(UpdateConstants.EXTRA_CURRENT_VERSION_NAME);
        int currentVersionCode = bundle.getInt(UpdateConstants.EXTRA_CURRENT_VERSION_CODE, -1);

        // isValidUpdateBundle has already required this JSON to parse into a non-empty object.
        JSONObject jsonObject = JsonUtils.parseObject(bundle.getString(UpdateConstants.EXTRA_VERSION_MSG));

        String latestVersionName = jsonObject.optString("verName");

        // Versions are shown as name.code; for example, name 1.2 and code 5 give 1.2.5.
        String currentVersion = getString(R.string.current_version) + currentVersionName + "." + currentVersionCode + "\n";
        String latestVersion = getString(R.string.latest_version) + latestVersionName + "." + jsonObject.optInt("verCode") + "\n";

        contentText.setText(currentVersion + latestVersion);
    }

    private void applyForceUpgradeState(Bundle bundle) {
        updateManager.getConfig().setDownloadSuccessToast(getString(R.string.download_success));
        updateManager.getConfig().setDownloadFailedToast(getString(R.string.download_error));

        JSONObject jsonObject = JsonUtils.parseObject(bundle.getString(UpdateConstants.EXTRA_VERSION_MSG));
        // forceUpgrade is read from the version JSON, not from the EXTRA_FORCE_UPGRADE key; if the
        // field is missing, the update is treated as optional.
        forceUpgrade = jsonObject.optBoolean("forceUpgrade", false);

        // For a forced upgrade, cancel becomes an exit button that broadcasts force exit;
        // otherwise it postpones the update.
        cancelButton.setText(forceUpgrade ? R.string.exit : R.string.delay_update_version);
        cancelButton.setOnClickListener(forceUpgrade ? forceExitListener : cancelListener);
    }

    /**
     * Checks, in this order: the bundle exists, has-latest is true, the current name is not empty,
     * the current code is not negative, and the version JSON parses to a non-empty object. The
     * first check that fails returns false.
     */
    private boolean isValidUpdateBundle(Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        if (!bundle.getBoolean(UpdateConstants.EXTRA_HAS_LATEST_VERSION, false)) {
            return false;
        }

        if (TextUtils.isEmpty(bundle.getString(UpdateConstants.EXTRA_CURRENT_VERSION_NAME))) {
            return false;
        }

        if (bundle.getInt(UpdateConstants.EXTRA_CURRENT_VERSION_CODE, -1) < 0) {
            return false;
        }

        String versionMsg = bundle.getString(UpdateConstants.EXTRA_VERSION_MSG);
        if (TextUtils.isEmpty(versionMsg)) {
            return false;
        }

        JSONObject jsonObject = JsonUtils.parseObject(versionMsg);
        return !JsonUtils.isEmptyObject(jsonObject);
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog stays enabled only for a forced upgrade, and auto-install is switched on
            // before the download starts.
            updateManager.getConfig().setComponentEnabled(DefaultUpdateActivity.class, forceUpgrade);
            updateManager.getConfig().putConfig("config_auto_install", true);
            updateManager.downloadLatestVersion();
            // An optional update closes the dialog and downloads in the background; a forced one
            // switches to the exit-only state and waits for progress.
            if (!forceUpgrade) {
                finish();
            } else {
                setUpdateButtonsVisible(false);
            }
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateManager.getConfig().setComponentEnabled(DefaultUpdateActivity.class, false);
            finish();
        }
    };

    private View.OnClickListener forceExitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent broadcastIntent = new Intent(UpdateConstants.FORCE_EXIT_APPLICATION_ACTION);
            // setPackage limits delivery to receivers in this app, including this activity's own
            // force-exit receiver.
            broadcastIntent.setPackage(DefaultUpdateActivity.this.getPackageName());
            broadcastIntent.putExtra(UpdateConstants.EXTRA_REASON, "Need update application!");
            sendBroadcast(broadcastIntent);
            Logger.debug(TAG, "Need update application before using application!");
            finish();
        }
    };

    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels the running download, then sends the same force-exit broadcast and finishes,
            // just as the forced cancel button does.
            updateManager.cancelDownload();
            forceExitListener.onClick(v);
        }
    };

    @Override
    public void onBackPressed() {
        // Back does nothing during a forced upgrade because super.onBackPressed is never called.
        if (!forceUpgrade) {
            finish();
        }
    }
}
