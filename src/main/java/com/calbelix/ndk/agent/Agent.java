package com.calbelix.ndk.agent;

import android.content.Context;

import com.calbelix.util.IoUtil;
import com.calbelix.util.Logger;

import java.io.File;

public class Agent {
	
	private static final String PATH_ASSETS_CLOUD = "armeabi/libcloudagent.so";
	private static final String PATH_ASSETS_CLOUD_32 = "armeabi32/libcloudagent.so";
	
	/**
	 * Values for the testFinishType argument of createTest and createSpeedTest.
	 */
	public interface TestFinishType{
		//测试结束标志是完成标志
        static final int TEST_FINISH_TYPE_FINISH_FLAG = 0;
        //测试结束标志是服务器数据返回数据
        static final int TEST_FINISH_TYPE_DATA_RETURN = 1;
    }

	public Agent(Context context){
		Logger.error("当前init0:"+System.currentTimeMillis());
		
    		// Both libraries are copied on every construction, before the architecture is checked.
    		File f = IoUtil.copyAsset(PATH_ASSETS_CLOUD);
    		File f32 = IoUtil.copyAsset(PATH_ASSETS_CLOUD_32);
    		
    		// Blocks the constructing thread for three seconds; an interrupt only ends the wait
    		// early.
    		try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		try {
    			Logger.error("当前init1:"+System.currentTimeMillis());
    			String arch = System.getProperty("os.arch");
			Logger.error("agent arch:"+arch);
    			// Only an os.arch containing aarch64 or AArch64 loads the 64-bit library; any
    			// other value loads the armeabi32 copy.
    			if(arch.contains("aarch64") || arch.contains("AArch64")) {
    			    //64位CPU
    				System.load(f.getAbsolutePath());
    			}else {
    				System.load(f32.getAbsolutePath());
    			}
    		}catch(Exception e) {
			Logger.error("加载SO错误");
			Logger.error(e.getMessage());
			Logger.error(e.getLocalizedMessage());
			Logger.error(e.toString());
    		}
    		    	    		
        // Still runs after an Exception in the step above, which is only logged.
        nativeInit();
        Logger.error("当前init:"+System.currentTimeMillis());
    }

	public native String getReferedServerMatchest(int type);
	public native boolean nativeInit();
	public native boolean startAgent(String pk, String as);
	public native boolean stopAgent();
    public native void updateConnectAgentInterval(long connect);
    public native void updateStartAgentInterval(long start);
    public native void updateRegisterInterval(long register);
    public native void updateAgentStatusInterval(long status);
	public native boolean register2Server(String usertoken);
	public native boolean shutdownFromServer();

    public native long createTest(String reportServer, IAgentDataCallback cb, int testFinishType) ;
    public native long addAgentStatusNotify(IAgentStatusCallback cb);
    public native void removeAgentStatusNotify(long id);
    public native String getUploadCrpytoKey(String nodeId);
	public native boolean cancelTest(long sid);
	
	public native boolean cancelSpeedTest(long sid);
	public native long createSpeedTest(String reportServer, IAgentDataCallback cb, int testFinishType);
	
    public native void saveAgentConfig(String filePath);
}
