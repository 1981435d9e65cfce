package com.calbelix.mobileiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MobileIQ screens' resources, looked up through com.calbelix.mobileiq.R as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class MobileIQResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void layoutsHoldTheViewsTheScreensLookUp() {
        View welcome = inflate(R.layout.welcome);
        assertTrue(welcome.findViewById(R.id.splash_bg) != null);
        assertTrue(welcome.findViewById(R.id.status) instanceof TextView);

        View host = inflate(R.layout.fragment_content_activity);
        assertTrue(host.findViewById(R.id.content_view_container) instanceof ViewGroup);
        assertTrue(host.findViewById(R.id.calbelix_btn_back) instanceof Button);
        assertTrue(host.findViewById(R.id.calbelix_tv_title) instanceof TextView);
        // hidden until SettingActivity shows it
        assertEquals(View.GONE, ((RelativeLayout) host.findViewById(R.id.title_bar)).getVisibility());

        View grid = inflate(R.layout.new_main_grid_layout);
        assertTrue(grid.findViewById(R.id.module_grid) instanceof GridView);
        // MainGridFragment parses the curve height from this tag
        Integer.parseInt(grid.findViewById(R.id.traffic_curve).getTag().toString());

        View dialog = inflate(R.layout.dialog_speed_username);
        assertTrue(dialog.findViewById(R.id.bandwidth_username) instanceof EditText);
        assertTrue(dialog.findViewById(R.id.bandwidth) instanceof EditText);
    }

    @Test
    public void speedStateTextsCoverTheSpansTheSdkSpeedTestColours() {
        // SDKSpeedTestFragment colours 0-12 and 12-19 / 12-21 and appends the speed after 12 characters
        assertTrue(context.getString(R.string.speed_state_center_standard).length() >= 19);
        assertTrue(context.getString(R.string.speed_state_center_nostandard).length() >= 21);
        assertEquals(12, context.getString(R.string.speed_state_center_nomatch).length());
    }
}
