/*
 * Builds the application config from the raw resource named app_config at construction, then hands
 * out that one object. setConfig reloads it in place from a new JSON text, and close empties it
 * and clears the factory singleton.
 */
package com.calbelix.mobileiq.appconfig;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.calbelix.preference.Preferences.PreferenceFactory;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.InputStream;

public class ApplicationManagerImpl implements ApplicationManager {
    private static final String TAG = "ApplicationManagerImpl";
    private ApplicationConfigImpl appConfig;

    ApplicationManagerImpl(Context context) {

        // Called for its effect only; the returned store is not kept.
        PreferenceFactory.get(context, "settings");

        int res = CommonUtils2.getResourceIdByName("raw", "app_config", context);

        Resources resources = context.getResources();
        InputStream in = resources.openRawResource(res);

        appConfig = new ApplicationConfigImpl(in);
    }

    @Override
    public ApplicationConfig getConfig() {
        return appConfig;
    }

    @Override
    public void setConfig(String json) {
        // Null or empty text is refused, so a reload cannot wipe the current base values and
        // modules.
        if (TextUtils.isEmpty(json)) {
            Logger.error(TAG, "The config is empty, ignore set!");
            return;
        }
        // The same config object is updated, so references already taken from getConfig see the
        // new values.
        appConfig.reload(json);
    }

    @Override
    public void close() {
        appConfig.close();
        // The config is emptied before the singleton is dropped; the next getInstance builds a new
        // manager from the resource.
        ApplicationManagerFactory.reset();
    }
}
