/*
 * Hosts the Wi-Fi diagnosis and its result as two fragments in one container, with the diagnosis
 * shown and the result hidden at start. switchFragment hides one fragment and shows another, and
 * the getters expose both so callers can name them. Back presses go to whichever of the two is
 * visible.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.WifiDiagnosisFragment;
import com.calbelix.mobileiq.app.fragment.WifiDiagnosisResultFragment;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;

/**
 * Wifi诊断
 * <p>
 * 显示Wifi诊断界面
 */
public class WifiDiagnosisActivity extends BaseActivity {
    private static final String TAG = "WifiDiagnosisActivity";
    /**
     * The tags let setupFragments find the fragments the FragmentManager restored after the
     * activity was recreated.
     */
    private static final String TAG_DIAGNOSIS_FRAGMENT = "wifi_diagnosis_fragment";
    private static final String TAG_RESULT_FRAGMENT = "wifi_diagnosis_result_fragment";
    private WifiDiagnosisFragment diagnosisFragment;
    private WifiDiagnosisResultFragment resultFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_content_activity);
        setupFragments();
        MobileIQApplication.getInstance().activities.add(this);

        // 检查环境
        ManagerHolder.requireInstance().validateEnvironment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Copies the current intent's extras into the new one, so keys the new intent lacks keep
        // their values. For keys present in both, the old value replaces the new one.
        intent.putExtras(getIntent());
        super.onNewIntent(intent);
    }

    private void setupFragments() {
        diagnosisFragment = (WifiDiagnosisFragment) getFragmentManager().findFragmentByTag(TAG_DIAGNOSIS_FRAGMENT);
        resultFragment = (WifiDiagnosisResultFragment) getFragmentManager().findFragmentByTag(TAG_RESULT_FRAGMENT);
        // Finding both means the activity was recreated with its fragments restored, so adding new
        // ones would stack duplicates.
        if (diagnosisFragment != null && resultFragment != null) {
            return;
        }
        // Each step is its own transaction, committed in order: both fragments are added, then the
        // result is hidden and the diagnosis shown.
        diagnosisFragment = new WifiDiagnosisFragment();
        resultFragment = new WifiDiagnosisResultFragment();
        getFragmentManager().beginTransaction().add(R.id.content_view_container, resultFragment, TAG_RESULT_FRAGMENT).commit();
        getFragmentManager().beginTransaction().add(R.id.content_view_container, diagnosisFragment, TAG_DIAGNOSIS_FRAGMENT).commit();
        getFragmentManager().beginTransaction().hide(resultFragment).commit();
        getFragmentManager().beginTransaction().show(diagnosisFragment).commit();
    }

    public Fragment getDiagnosisFragment() {
        return diagnosisFragment;
    }

    public Fragment getResultFragment() {
        return resultFragment;
    }

    public void switchFragment(Fragment oldFragment, Fragment newFragment) {
        getFragmentManager().beginTransaction()
                .hide(oldFragment)
                .show(newFragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // isVisible is false for a hidden fragment, so back goes to the one on screen. If neither
        // is visible, the activity simply finishes.
        if (diagnosisFragment.isVisible()) {
            diagnosisFragment.stopAndExit();
        } else if (resultFragment.isVisible()) {
            resultFragment.clickBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry that onCreate added to the application's activities list.
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
