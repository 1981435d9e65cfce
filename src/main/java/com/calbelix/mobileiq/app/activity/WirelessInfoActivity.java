/*
 * Hosts a WirelessInfoFragment inside a generic container layout and keeps the activity listed in
 * the application's shared activities collection from creation until destruction.
 */
package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.WirelessInfoFragment;
import com.calbelix.mobileiq.sdk.IManager;

public class WirelessInfoActivity extends BaseActivity {
    private final String TAG = WirelessInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_content_activity);


        // The container id comes from the layout set just above, so setContentView must run before
        // this transaction or the container view would not exist.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_view_container, new WirelessInfoFragment())
                .commit();
        MobileIQApplication.getInstance().activities.add(this);

        IManager.ManagerHolder.requireInstance().validateEnvironment();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the add in onCreate so the shared list does not keep holding a destroyed
        // activity.
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
