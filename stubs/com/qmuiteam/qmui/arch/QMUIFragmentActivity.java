package com.qmuiteam.qmui.arch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for QMUI arch's QMUIFragmentActivity (com.qmuiteam:arch is not served): an AppCompatActivity
 * with the one member the project calls.
 */
public class QMUIFragmentActivity extends AppCompatActivity {

    /** Pops the top fragment, or leaves the activity when no fragment is stacked. */
    public void popBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
