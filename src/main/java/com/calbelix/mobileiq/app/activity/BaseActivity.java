/*
 * Common base for the app's activities. It implements BaseView with empty callbacks and a toast
 * helper, and keeps the latest intent on onNewIntent. It also offers a double-press exit:
 * logoutPending acts as a two-second window. The first call shows a tip and arms the window; a
 * second call inside it sends the user to the home screen and forces the application to exit.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.view.BaseView;
import com.calbelix.mobileiq.resource.GpsHelper;

public class BaseActivity extends Activity implements BaseView {

    private boolean logoutPending = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest extras rather
        // than those that first started the activity.
        setIntent(intent);
    }

    public boolean onBackPressedLogout() {
        GpsHelper.handleBackKey(this);

        // Always returns false after GpsHelper handles the key, so a caller such as onKeyDown
        // reports the back key as not handled.
        return false;

    }

    public void exitOnDoubleBack() {

        if (!logoutPending) {
            logoutPending = true;

            CharSequence text = getText(R.string.re_logout_tip);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            // reset the pending flag when no second press follows in time
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    BaseActivity.this.logoutPending = false;
                }
            }, 2000);

            return;
        }

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);

        MobileIQApplication.forceExit();
    }

    @Override
    public void onResult(ModelListener.ResultCallback callback, int resultCode, Bundle resultData) {
    }

    @Override
    public void onEvent(Bundle eveData) {
    }

    @Override
    public void onStatus(int type, String sta) {
    }

    @Override
    public Object onAction(int actionType, Bundle action) {
        return null;
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
