/*
 * Hosts a SpeedTestFragment as the full content of a screen without a title bar; on back it
 * releases the fragment's test before finishing.
 */
package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;
import android.view.Window;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.fragment.SpeedTestFragment;

public class SpeedTestActivity extends BaseActivity {

    protected SpeedTestFragment speedTestFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent();
    }

    protected void initContent() {
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_content_activity);
        speedTestFragment = new SpeedTestFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_view_container, speedTestFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Null check because speedTestFragment is set only in initContent, which subclasses may
        // override.
        if (speedTestFragment != null) {
            speedTestFragment.releaseTest();
        }
        this.finish();
    }
}
