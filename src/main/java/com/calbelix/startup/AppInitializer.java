package com.calbelix.startup;

import android.content.Context;

import com.calbelix.common.DeviceInfo;
import com.calbelix.common.ProcessMonitor;
import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.common.TrafficResultInfo;
import com.calbelix.lang.LanguagePack;
import com.calbelix.preference.Preferences;
import com.calbelix.util.Logger;

/**
 * Main application initializer 
 *
 */
public class AppInitializer implements Initializer
{
	
	AppInitializer(Context context) {
		// The default preference store is created before the other initializers run.
		Preferences.PreferenceFactory.get(context);

		Logger.error("VideoParser", "222: 222");
		
		ResourceLoader.getInstance().load(context);
		DeviceInfo.getInstance().init(context);
		LanguagePack.getInstance().load(context);
		SystemManager.getInstance().init(context);
		ProcessMonitor.getInstance().initialize(context);
		TrafficResultInfo.getInstance().init(context);
	}

	@Override
	public void close() {
		// Cleanup runs first; closeAll then closes every cached store and empties the cache.
		Initializer.Cleanup.run();
		Preferences.PreferenceFactory.closeAll();
	}
}
