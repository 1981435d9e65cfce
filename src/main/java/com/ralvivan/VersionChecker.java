/*
 * Base class for vendor checkers. check runs one command through OnuCommandSession and passes any
 * non-empty response map to applyInfo; exceptions are logged and swallowed.
 */
package com.ralvivan;

import java.util.Map;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

public abstract class VersionChecker {
	private static final String logTag = VersionChecker.class.getSimpleName();
	/**
	 * 发布执行命令信息
	 */
	protected OnuCommandSession cmdExecutor = null;
	/**
	 * onu信息
	 */
	protected CommandBean onuInfo = null;

	public VersionChecker(OnuCommandSession e, CommandBean info) {
		cmdExecutor = e;
		onuInfo = info;
	}
	
	/**
	 * 开始执行版本信息检测
	 */
	public void check(){
		if( cmdExecutor != null ){
			try {
				// onuInfo describes the command, and the second argument is passed as null. A null
				// or empty response skips applyInfo.
				Map<String,Object> response = cmdExecutor.execute(onuInfo, null);
				if( response != null && response.size() > 0 ){
					applyInfo(response);
				}
			} catch (Exception e) {
				Logger.e(logTag, "检测设备版本信息失败." + e.getMessage());
				e.printStackTrace();
			}
		}else{
			Logger.e(logTag, "传进的命令执行器为空（mCmdExec).");
		}
	}
	
	/**
	 * 设置设备版本信息
	 * @param info
	 */
	protected abstract void applyInfo( Map<String,Object>info );
	
}
