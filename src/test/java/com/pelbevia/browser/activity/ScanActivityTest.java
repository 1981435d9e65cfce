package com.pelbevia.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelbevia.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private static int shown(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void torchButtonTogglesAndLeavingTurnsItOff() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        View torch = controller.get().findViewById(R.id.ib_flashlight_close);

        torch.performClick();
        assertEquals(R.drawable.ic_flashlight_open, shown(torch));
        torch.performClick();
        assertEquals(R.drawable.ic_flashlight_close, shown(torch));
        torch.performClick();
        controller.pause();
        assertEquals(R.drawable.ic_flashlight_close, shown(torch));
    }
}
