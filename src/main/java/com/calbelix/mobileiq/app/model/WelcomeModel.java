/*
 * Drives startup configuration. start first reports an initial config resource. When the network
 * is available, it asks the manager to switch to the default server with this model as the
 * callback. When offline, it sets that server directly and completes with an empty result. Every
 * completion is posted to the executor handler, where handleMessage2 reports success or failure
 * and then a final "finished" resource.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.contract.SimpleModel;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.util.Logger;

/**
 * Model of the app start sequence. It pulls the config content from the server
 * when it is initializing.
 */
public class WelcomeModel extends BasicModel implements SimpleModel, Task.TaskCallback {
	/** TAG */
	private static final String TAG = "WelcomeModel";

	private static final int WHAT_CONFIG = 0;

	@Override
	public void start() {
		sendConfigResource("app_initialize_pull_server_config");
		
		String defaultServer = IManager.ManagerHolder.requireInstance().getDefaultServerUrl();
		
		if(IManager.ManagerHolder.requireInstance().isNetworkAvailable()){
			IManager.ManagerHolder.requireInstance().switchServer(defaultServer, this);
		}else{
			IManager.ManagerHolder.requireInstance().setDefaultServer(defaultServer);
			
			// An empty Bundle has no result_success, so the offline path is handled in
			// handleMessage2 as a failed server connection.
			onTaskComplete(null, new Bundle());
		}
		
		
	}

	@Override
	protected void handleMessage2(Message msg) {
		Bundle resultBundle = (Bundle)msg.obj;

		if (resultBundle.getBoolean("result_success", false)) {
			
			sendConfigResource("app_initialize_apply_server_config");
			
			getCallback().onUpdate(2, null);
		} else {
			sendConfigResource("app_initialize_failed_server_config");
			
			// initialize connection server failed
			getCallback().onComplete(1, null);
		}
		
		sendConfigResource("app_initialize_finished");
	}
	
	private void sendConfigResource(String resource){
		String content = ResourceLoader.getString(resource);
		
		// A missing or empty resource is only logged, so the callback receives only the
		// configuration strings that exist.
		if(TextUtils.isEmpty(content)){
			Logger.debug(TAG, "Resource ("+resource+") don't exist!");
			return;
		}
		
		Bundle b = new Bundle();
		b.putString("key_on_configuration", content);
		
		getCallback().onSuccess(3, b);
	}

	@Override
	public void onTaskComplete(Task task, Bundle resultBundle) {
		// When the executor handler is null, the result is dropped and handleMessage2 never runs.
		if(getExecutorHandler() != null){
			Message.obtain(getExecutorHandler(), WHAT_CONFIG, resultBundle).sendToTarget();
		}
	}
	
}
