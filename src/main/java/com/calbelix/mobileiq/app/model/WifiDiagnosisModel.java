/*
 * Wraps a NetworkDiagnosis test and passes its JSON progress on to the model callback.
 * restoreState must run before start or stop, because it is what sets currentTest: it either takes
 * back a test held by TestManager under testKey or creates a new one. saveState hands a
 * still-running test to TestManager and detaches the observer, so a later restore can resume it.
 * testing decides whether results are forwarded, and waitingForResult marks the first result after
 * a restore.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.contract.StatefulModel;
import com.calbelix.mobileiq.constants.DiagnosisKeys;
import com.calbelix.mobileiq.diagnosis.NetworkDiagnosis;
import com.calbelix.ndk.test.Test;
import com.calbelix.ndk.test.TestManager;
import com.calbelix.util.Logger;

import org.json.JSONObject;

/**
 * Wifi Diagnosis Model.
 */
public class WifiDiagnosisModel extends BasicModel implements StatefulModel,
		DiagnosisKeys, Test.TestObserver {
	/**
	 * set the test key
	 */
	public String testKey = "WifiDiagnosisModel";
	private NetworkDiagnosis currentTest = null;
	
	private boolean testing = false;
	private boolean waitingForResult = false;

	/**
	 * Constructor
	 */
	public WifiDiagnosisModel() {
		super(-1);
	}

	@Override
	protected void handleMessage2(Message msg) {
		switch (msg.what) {
		// start wifi diagnosis test
		case 3:
			startTest();
			break;
		default:
			break;
		}

	}

	private void startTest() {
		
		currentTest.start();
	}

	@Override
	public void start() {
		testing = true;
		// start only sets testing and posts message 3; the test itself starts later on the
		// executor handler's thread, in startTest.
		getExecutorHandler().sendEmptyMessage(3);
	}

	@Override
	public void stop() {
		testing = false;
		currentTest.stop();
		getCallback().onUpdate(2, null);
	}

	@Override
	public Bundle restoreState() {
		Test test = TestManager.get().remove(testKey);
		if (test != null && test instanceof NetworkDiagnosis) {
			currentTest = (NetworkDiagnosis) test;
			currentTest.registerObserver(this);

			waitingForResult = true;
			testing = true;

			Bundle b = new Bundle();
			b.putBoolean("key_test_restore_status", true);

			// A restored test that has already finished is replayed at once through
			// onReceiveMessage with its cached result, so the callback still receives that result.
			if (!currentTest.isTesting()) {
				JSONObject resultCache = currentTest.getResult();
				this.onReceiveMessage(currentTest, resultCache);
			}

			return b;
		} else {
			Logger.info(testKey, "There is not any last test status!");
			currentTest = new NetworkDiagnosis();
			currentTest.registerObserver(this);
		}

		return null;
	}

	@Override
	public void saveState() {
		if (currentTest != null && currentTest.isTesting()) {
			// have test
			TestManager.get().invokeManage(testKey, currentTest);
			// Passing null detaches this model as the observer, while the running test stays held
			// by TestManager under testKey.
			currentTest.registerObserver(null);
		} else {
			Logger.info(testKey, "There is not any test to save!");
		}
	}

	/**
	 * On stop callback.
	 */
	@Override
	public void onStop() {
		if (currentTest != null) {
			if (!currentTest.isTesting()) {
				// if the test has not finished, it should keep observing for
				// it.
				// if it has finished, just close it.
				this.stop();
				currentTest.close();
			}
		}

		super.onStop();
	}

	@Override
	public void onReceiveMessage(Test test, JSONObject obj) {
		if(!testing){
			// if it is not testing, don't deal with the update.
			return;
		}
		
		if (test == currentTest && obj != null) {
			final JSONObject jsonObj = obj;
			// optInt returns 0 for a missing key. Code 0 goes to onUpdate and code 1 to
			// onComplete, both with the step; any other code is ignored.
			int code = jsonObj.optInt("key_result_code");
			int step = jsonObj.optInt("key_result_step");
			Bundle content = (Bundle) jsonObj.opt("key_result_content");
			// indicate the on update callback is backed from
			// restoring state.
			content.putBoolean(
					"key_test_restore_waiting_for_result",
					waitingForResult);

			waitingForResult = false;

			if (code == 0) {
				// test success
				getCallback().onUpdate(step, content);
			} else if (code == 1) {
				// test complete
				getCallback().onComplete(step, content);
			}

		}
	}
}
