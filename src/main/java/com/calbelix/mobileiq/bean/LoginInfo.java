/*
 * Public mutable fields that carry login parameters and session data between callers, with no
 * validation.
 */
package com.calbelix.mobileiq.bean;

public class LoginInfo {
	public int loginType;				/* 登录类型 */
	public String imsi;					/* 手机信息标签 */
	public String account;				/* 登录账号 */
	public String password;				/* 密码 */
	public String operatorId;			/* 运行商编号 */
	public String webDeviceId;			/* 设备Id */
	public String verifyCode;			/* 登录验证码 */
	public String serverUrl;			/* 服务器url 地址 */
	public String sessionId;			/* session_id */
	public String module;				/* 模块 */
	public boolean rememberMe;			/* 是否记住密码 */
	
	@Override
	public String toString() {
		// Prints every field. Three labels differ from their fields: webDeviceID, serverURL, and
		// isRemember for rememberMe. The boolean is quoted the same way as the strings.
		return "LoginInfo{" + 
				"loginType=" + loginType + 
				", imsi='" + imsi + '\'' + 
				", account='" + account + '\'' + 
				", password='" + password + '\'' + 
				", operatorId='" + operatorId + '\'' + 
				", webDeviceID='" + webDeviceId + '\'' + 
				", verifyCode='" + verifyCode + '\'' + 
				", serverURL='" + serverUrl + '\'' + 
				", sessionId='" + sessionId + '\'' + 
				", module='" + module + '\'' + 
				", isRemember='" + rememberMe + '\'' + 
				'}';
	}
}
