/*
 * Runs a video test through the native VideoTest and reports progress and results to the callback.
 * Starting the test and the test and upload callbacks go through the executor handler as messages:
 * 0 starts, 6 takes a finished test's JSON, 7 takes the upload response and 9 grabs the video's
 * first frame. A finished test becomes a VideoTestResult and is uploaded with device stats. Once
 * the server returns a result ID, the result goes out with onUpdate(5). saveTestStatus hands a
 * running test to TestManager under testKey, and restoreTestStatus takes it back.
 */
package com.calbelix.mobileiq.app.model;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.common.SystemManager;
import com.calbelix.common2.NetConstants;
import com.calbelix.mobileiq.aaa.IAAAUserInfoProcessor;
import com.calbelix.mobileiq.app.contract.StateModel;
import com.calbelix.mobileiq.bean.VideoTestResult;
import com.calbelix.mobileiq.constants.RestoreTestKeys;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.ndk.test.Test;
import com.calbelix.ndk.test.TestManager;
import com.calbelix.ndk.test.VideoTest;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.util.HashMap;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTestModel extends BasicModel implements StateModel, RestoreTestKeys,
	Task.TaskCallback, Test.TestObserver {
	
	private static final String testKey = "VideoTestModel";
	private boolean waitingForLastResult;
	private VideoTest videoTest;
	private VideoTestResult testResult;	
	/**
	 * False only while a saved test is held by TestManager, so closeVideoTest leaves it running; a
	 * restore sets it back to true.
	 */
	private boolean shouldClose = true;
	private String dstName;
	@Override
	public void requestStart() {
		getExecutorHandler().sendEmptyMessage(0);
	}
	
	@Override
	public void stopTest() {
		cancelTest();
	}

	@Override
	public Bundle restoreTestStatus() {
		Test test = TestManager.get().remove(testKey);
		// remove takes the saved test out of TestManager, so a saved test is restored at most
		// once.
		if (test != null && test instanceof VideoTest) {
			videoTest = (VideoTest) test;
			videoTest.registerObserver(this);
		} else {
			Logger.debug(testKey, "There is not any last test status!");
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("key_test_restore_status", true);
		
		if (videoTest.isTesting()) {
			long duration = videoTest.getDuration();
			long startTime = (Long) videoTest.getTag();
			// Progress comes from milliseconds elapsed since the start-time tag set in startTest,
			// multiplied by 100000 and divided by the test's duration.
			int progress = (int) (1000 * 100 * (System.currentTimeMillis()
					- startTime) / duration);
			bundle.putInt("key_test_restore_progress", progress);
		} else {
			// A test that finished while saved is reported now; the flag tells the receiver that
			// the result belongs to that earlier test.
			waitingForLastResult = true;
			onTestResult(videoTest.getResult());
		}
		shouldClose = true;
		return bundle;
	}
	
	@Override
	public void saveTestStatus() {
		if (videoTest == null || !videoTest.isTesting()) {
			Logger.debug(testKey, "Test is not running, it will not be saved!");
			return;
		}
		shouldClose = false;
		TestManager.get().invokeManage(testKey, videoTest);
		// Detaching the observer keeps a saved test's messages from reaching this model until a
		// restore registers it again.
		videoTest.registerObserver(null);
	}

	@Override
	protected void handleMessage2(Message msg) {
		switch(msg.what) {
		case 0:
			startTest();
			break;
		case 1:
			cancelTest();
			break;
		case 7:
			onResultsReceived((String) msg.obj);
			break;
		case 6:
			onTestResult((JSONObject) msg.obj);
			break;
		case 9:
			extractFirstFrame((String) msg.obj);
			break;
		}
	}
	
	@Override
    public void onStop() {
        // Cancels the test, which closes it unless it has been saved and reports code 4.
        stopTest();
        super.onStop();
    }
    
    private void startTest() {
    	VideoTest test = new VideoTest.Builder().build();
    	dstName = test.getDstName();
    	// On success the caller gets code 3; without a destination the test is cancelled, which
    	// reports code 4, and then code 2.
    	if(test != null && dstName != null) {
			IManager.ManagerHolder.requireInstance().sendReport(12);
			videoTest = test;
			// This start-time tag is what restoreTestStatus reads to compute progress.
			videoTest.setTag(System.currentTimeMillis());
			videoTest.registerObserver(this);
			videoTest.start();
			getCallback().onSuccess(3, null);
    	} else {
    		cancelTest();
    		getCallback().onComplete(2, null);
    	}
    }
    
    private void closeVideoTest() {
		if (shouldClose && videoTest != null) {
			videoTest.close();
		}
		videoTest = null;
	}

    private void cancelTest() {
    	testResult = null;
    	closeVideoTest();
    	getCallback().onSuccess(4, null);
    }
    
    public void onTestResult(final JSONObject jo) {

        try {
            // If resultParameter is missing, the exception skips both the upload and
            // closeVideoTest.
            dstName = videoTest.getDstName();

            testResult = new VideoTestResult(jo);
            testResult.destNodeName = dstName;
            submitResult(jo.getJSONObject("resultParameter"));
            closeVideoTest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void submitResult(JSONObject resultFromLib) {
        try {
            JSONObject prms = new JSONObject();
            JSONObject resultParameter = SystemManager.getInstance().buildStatsJson();

            prms.put("applicationType", NetConstants.appType);
            prms.put("testType", 1001);
            String destIP = dstName;
            if (!TextUtils.isEmpty(destIP)
                    && destIP.startsWith("http://")
                    && destIP.length() > 7) {
                destIP = destIP.substring(7);
            }
            if (!TextUtils.isEmpty(destIP) && destIP.contains(":")) {
                destIP = destIP.substring(0, destIP.indexOf(":"));
            }

            String destName = dstName;
            if (!TextUtils.isEmpty(destName)) {
                destName = destName.substring(destName.lastIndexOf("/") + 1);
            }
            // The test library's values are merged into the device stats before the destination
            // fields are set.
            JsonUtils.mergeInto(resultParameter, resultFromLib);
            resultParameter.put("destNames", destName);
            resultParameter.put("destIps", destIP);

            prms.put("destName", destName);
            prms.put("destIp", destIP);
            prms.put("scriptTypeId", "FLV_VIDEO");
            prms.put("videoUrl", dstName);
            prms.put("result", resultParameter);

            JSONObject aaaInfo = (JSONObject) IManager.ManagerHolder.requireInstance().getServerSession().getConfig("runtime_config_aaa_info", (Object) null);
            // AAA info from the runtime config is filled into the result parameters before the
            // upload.
            IAAAUserInfoProcessor.Stub.asInterface().fillAAAInfoTo(resultParameter, aaaInfo);
            
            // The upload response comes back through onTaskComplete as message 7.
            IManager.ManagerHolder.requireInstance().uploadJson(prms, this);

        } catch (JSONException e) {
            if (Logger.enabled)
                Logger.errorWithStack(e);
        }
    }

    public void onResultsReceived(String aaaInfo) {
        JSONObject jo;
        try {
            jo = new JSONObject(aaaInfo);

            if (jo.has("results")) {
                JSONArray rsts = new JSONArray(jo.getString("results"));
                // result2Id is preferred; resultId is used only when result2Id is missing or not
                // positive.
                long resultId = rsts.optJSONObject(0).optLong("result2Id", 0L);
                if (resultId <= 0) {
                    resultId = rsts.optJSONObject(0).optLong("resultId", 0L);
                }
                String serialId = CommonUtils2.buildEncodedId(true, 1000, resultId);
                // testResult is null after a cancel or after an earlier report, so such responses
                // report nothing.
                if (testResult != null) {
                    testResult.serialId = serialId;
                    testResult.resultJson.put("serialId", serialId);
                    Bundle extra = new Bundle();
                    extra.putParcelable("key_on_get_result", testResult);
                    extra.putString("key_test_result_ori", testResult.resultJson.toString());
                    extra.putBoolean("key_test_waiting_for_last_result", waitingForLastResult);
                    waitingForLastResult = false;
                    getCallback().onUpdate(5, extra);
                    // The first-frame grab runs as a separate message, after the result has been
                    // reported.
                    Message.obtain(getExecutorHandler(), 9, testResult.destNodeName).sendToTarget();
                    testResult = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @SneakyThrows
    private void extractFirstFrame(String resultUrl) {
		// An empty URL ends here with no callback, while a failed grab still reports code 9 with a
		// null bitmap.
		if (TextUtils.isEmpty(resultUrl)) {
			Logger.warn(testKey,
					"Can't get first frame, because path is invalid! Path is "
							+ resultUrl);
			return;
		}
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(resultUrl, new HashMap<String, String>());
			bitmap = retriever.getFrameAtTime();
		} catch (Exception e) {
			Logger.errorWithStack(testKey, e);
		} finally {
			retriever.release();
		}

		Bundle extra = new Bundle();
		extra.putParcelable("key_on_get_video_first_frame", bitmap);
		getCallback().onSuccess(9, extra);
		retriever.release();
	}

	@Override
	public void onReceiveMessage(Test test, JSONObject message) {
		// Posted to the executor, so the result is handled on the same thread as the rest of the
		// test state.
		Message.obtain(getExecutorHandler(), 6, message).sendToTarget();		
	}

	@Override
	public void onTaskComplete(Task task, Bundle bundle) {
		String text = bundle.getString("result_content");
		// The upload response is handed to the executor as code 7, which keeps its handling on
		// that thread too.
		Message.obtain(getExecutorHandler(), 7, text).sendToTarget();		
		Logger.info(testKey, "Get AAA user info, it is " + text + "!");
	}

}
