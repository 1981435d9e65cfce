package com.melrenix.autoregister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelbevia.hnsg.R;
import com.ralvivan.OnuBeans;
import com.ralvivan.OnuManager;
import com.ralvivan.Platform;
import com.ralvivan.support.onu.bean.OnuConfig;
import com.ralvivan.support.openapi.StOnuInspect;

/**
 * ONU auto registration, started by FlagSecure.autoRegisnTest with the JS map as String extras: "loid", "account",
 * "pppoeAccount" and "pppoePassword" make the OnuConfig. The screen logs in to the ONU, runs the zero-config
 * registration through OnuManager and shows each step, which also goes to a log file on external storage; when
 * "serverUrl" names a server, the log is uploaded there at the end.
 */
public class AutoRegisterActivity extends Activity {
    static final String LOG_NAME = "autoRegister.txt";

    private final WriteTxtToFile writeTxtToFile = new WriteTxtToFile();
    private final OnuConfig config = new OnuConfig();
    private String logDir;
    private String serverUrl;
    private TextView textSteps;

    private final StOnuInspect.ZeroConfigStateListener registerListener = progress -> {
        OnuBeans.RegisterState state = progress.getState();
        step(getString(R.string.auto_register_state, state.name()));
        if (state == OnuBeans.RegisterState.SUCCESS) {
            finishRegister(getString(R.string.auto_register_success));
        } else if (state == OnuBeans.RegisterState.FAILED) {
            // The library repeats FAILED every 5 s until the watch is stopped.
            OnuManager.getInstance().stopRegisterWatch();
            finishRegister(getString(R.string.auto_register_failed));
        }
    };

    private final StOnuInspect.OnuStateListener onuListener = new StOnuInspect.OnuStateListener() {
        @Override
        public void onInitializing(int percent) {
            step(getString(R.string.auto_register_login_progress, percent));
        }

        @Override
        public void onInitSuccess() {
            step(getString(R.string.auto_register_start, config.loid));
            new Thread(() -> {
                if (!OnuManager.getInstance().startRegister(config, registerListener)) {
                    finishRegister(getString(R.string.auto_register_failed));
                }
            }).start();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onInitFailed(StOnuInspect.ONU_ERROR_NUM error) {
            finishRegister(getString(R.string.auto_register_login_failed, error.name()));
        }

        @Override
        public void onPPPoEStateChanged(OnuBeans.PppoeStateInfo state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_register);
        textSteps = findViewById(R.id.text_auto_register_steps);
        Intent intent = getIntent();
        config.loid = intent.getStringExtra("loid");
        config.account = intent.getStringExtra("account");
        config.pppoeAccount = intent.getStringExtra("pppoeAccount");
        config.pppoePassword = intent.getStringExtra("pppoePassword");
        serverUrl = intent.getStringExtra("serverUrl");

        logDir = Environment.getExternalStorageDirectory().getPath() + "/";
        writeTxtToFile.deleteFile(LOG_NAME);
        step(getString(R.string.auto_register_login));
        OnuManager.getInstance().setOnuStateListener(onuListener);
        OnuManager.getInstance().startUpgrade(Platform.PonMode.ONU2Pin, new OnuConfig(), false, true);
    }

    @Override
    protected void onDestroy() {
        OnuManager.getInstance().stopRegisterWatch();
        OnuManager.getInstance().setOnuStateListener(null);
        super.onDestroy();
    }

    /** Shows the step and appends it to the log file. */
    private synchronized void step(String line) {
        writeTxtToFile.writeTextLine(line, logDir, LOG_NAME);
        runOnUiThread(() -> textSteps.append(line + "\n"));
    }

    /** Shows the outcome and, when the extras name a server, uploads the log there. */
    private void finishRegister(String outcome) {
        step(outcome);
        if (!TextUtils.isEmpty(serverUrl)) {
            new Thread(() -> step(getString(writeTxtToFile.snedText(serverUrl, logDir + LOG_NAME, LOG_NAME)
                    ? R.string.auto_register_uploaded : R.string.auto_register_upload_failed))).start();
        }
    }
}
