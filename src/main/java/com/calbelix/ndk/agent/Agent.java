/*
 * Forwards agent lifecycle, interval updates, test creation and cancellation, status notification
 * and config saving to a CloudAgent, returning its results unchanged. Two methods,
 * getReferedServerMatchest and getUploadCrpytoKey, are declared native on Agent itself instead.
 * The constructor copies two assets through IoUtil, blocks its thread for three seconds, logs
 * os.arch and then calls nativeInit. Constructing an Agent therefore takes over three seconds on
 * the calling thread.
 */
package com.calbelix.ndk.agent;

import android.content.Context;

import com.calbelix.util.IoUtil;
import com.calbelix.util.Logger;

import java.io.File;

public class Agent {
	
	/**
	 * Asset-relative paths, one under armeabi and one under armeabi32, each passed to
	 * IoUtil.copyAsset in the constructor.
	 */
	private static final String PATH_ASSETS_CLOUD = "armeabi/libcloudagent.so";
	private static final String PATH_ASSETS_CLOUD_32 = "armeabi32/libcloudagent.so";
	
	/**
	 * Holds the values 0 and 1 that describe how a test's end is detected.
	 */
	public interface TestFinishType{
		//测试结束标志是完成标志
        static final int TEST_FINISH_TYPE_FINISH_FLAG = 0;
        //测试结束标志是服务器数据返回数据
        static final int TEST_FINISH_TYPE_DATA_RETURN = 1;
    }

	/**
	 * Created with the Agent, so every forwarding method below works on this one instance.
	 */
	private final CloudAgent mLibrary = new CloudAgent();

	public Agent(Context context){
		Logger.error("当前init0:"+System.currentTimeMillis());
		
    		File f = IoUtil.copyAsset(PATH_ASSETS_CLOUD);
    		File f32 = IoUtil.copyAsset(PATH_ASSETS_CLOUD_32);
    		
    		// Blocks the constructing thread for three seconds; an interrupt ends the wait
    		// early and its status is restored.
    		try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
    		
    		try {
    			Logger.error("当前init1:"+System.currentTimeMillis());
    			// The architecture is only logged. Any exception here is caught and logged in
    			// three forms, so construction still reaches nativeInit.
    			String arch = System.getProperty("os.arch");
			Logger.error("agent arch:"+arch);
    			// libcloudagent.so is not in the project: on every architecture the natives below go to
    			// its Java stand-in CloudAgent (stubs/).
    		}catch(Exception e) {
			Logger.error("加载SO错误");
			Logger.error(e.getMessage());
			Logger.error(e.getLocalizedMessage());
			Logger.error(e.toString());
    		}
    		    	    		
        // Runs last, after the asset copies and the wait. It delegates to CloudAgent.nativeInit,
        // and the boolean it returns is not kept.
        nativeInit();
        Logger.error("当前init:"+System.currentTimeMillis());
    }

	/**
	 * Unlike the forwarding methods, this native method's result does not come from mLibrary.
	 */
	public native String getReferedServerMatchest(int type);
	public boolean nativeInit() { return mLibrary.nativeInit(); }
	public boolean startAgent(String pk, String as) { return mLibrary.startAgent(pk, as); }
	public boolean stopAgent() { return mLibrary.stopAgent(); }
    public void updateConnectAgentInterval(long connect) { mLibrary.updateConnectAgentInterval(connect); }
    public void updateStartAgentInterval(long start) { mLibrary.updateStartAgentInterval(start); }
    public void updateRegisterInterval(long register) { mLibrary.updateRegisterInterval(register); }
    public void updateAgentStatusInterval(long status) { mLibrary.updateAgentStatusInterval(status); }
	public boolean register2Server(String usertoken) { return mLibrary.register2Server(usertoken); }
	public boolean shutdownFromServer() { return mLibrary.shutdownFromServer(); }

    /**
     * Passes the report server, callback and finish type straight to mLibrary and returns its long
     * as is.
     */
    public long createTest(String reportServer, IAgentDataCallback cb, int testFinishType) { return mLibrary.createTest(reportServer, cb, testFinishType); }
    public long addAgentStatusNotify(IAgentStatusCallback cb) { return mLibrary.addAgentStatusNotify(cb); }
    public void removeAgentStatusNotify(long id) { mLibrary.removeAgentStatusNotify(id); }
    public native String getUploadCrpytoKey(String nodeId);
	public boolean cancelTest(long sid) { return mLibrary.cancelTest(sid); }
	
	public boolean cancelSpeedTest(long sid) { return mLibrary.cancelSpeedTest(sid); }
	public long createSpeedTest(String reportServer, IAgentDataCallback cb, int testFinishType) { return mLibrary.createSpeedTest(reportServer, cb, testFinishType); }
	
    public void saveAgentConfig(String filePath) { mLibrary.saveAgentConfig(filePath); }
}
