package com.calbelix.preference;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlPreferenceTest {

    @Test
    public void storedValuesAreReadBackAndUpdated() {
        Context app = RuntimeEnvironment.getApplication();
        Preferences settings = Preferences.PreferenceFactory.get(app, "settings");
        settings.putString("serverName", "local");
        settings.putString("serverName", "lab");
        settings.putInt("recive", 7);

        // A second store on the same table finds the rows by encrypting the keys again.
        Preferences reopened = new SqlPreference(app, "settings");
        assertEquals("lab", reopened.getString("serverName"));
        assertEquals(7, reopened.getInt("recive", 0));
        Preferences.PreferenceFactory.closeAll();
    }
}
