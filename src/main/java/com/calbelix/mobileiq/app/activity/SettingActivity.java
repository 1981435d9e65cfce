/*
 * Hosts SettingsFragment below a visible title bar. The title-bar back button returns RESULT_OK
 * with the assistTestChanged flag copied from the launching intent, and the activity stays in the
 * application's activity list from creation until it is destroyed.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.SettingsFragment;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private Button backButton;
    private TextView titleText;
    private RelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_content_activity);
        titleText = findViewById(R.id.calbelix_tv_title);
        backButton = findViewById(R.id.calbelix_btn_back);
        titleBar = findViewById(R.id.title_bar);
        titleText.setText(R.string.setting_txt);
        titleBar.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        Fragment settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_view_container, settingsFragment).commit();
        // Removed again in onDestroy.
        MobileIQApplication.getInstance().activities.add(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            Intent nextIntent = new Intent();
            // Hands back the same flag value the activity was started with, or false if the extra
            // was absent.
            nextIntent.putExtra("assistTestChanged",
                    getIntent().getBooleanExtra("assistTestChanged", false));
            setResult(RESULT_OK, nextIntent);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
