/*
 * Groups the app's fixed values: string keys and action names at the top level, plus nested
 * classes for one broadcast action, the server action names, numeric test-type codes and result
 * codes. TestType.getTypeName is the only logic here. It turns a test-type code into its display
 * name through a switch, so each code needs its own case to get a name.
 */
package com.calbelix.common2;

public class AppConstants {
	public static final String LAST_VERSION_KEY = "MOBILE_IQ_CHECK_LAST_VERSION";
	public static final String NET_STATUS_KEY = "MOBILE_IQ_CHECK_NET_STATUS";
	/**
	 * The L suffix makes the product a long: 10 × 1024 × 1024 = 10,485,760.
	 */
	public static final long MAX_CACHE_SIZE = 10 * 1024 * 1024L;
	
	public static final String AUTO_UPGRADE = "AutoUpgrade";
	public static final String IS_REGISTERED= "IsRegiste";
	public static final String IS_LOGIN_TIMEOUT = "IsLoginTimeOut";
	public static final String REMEMBER_ACCOUNT = "RememberAccount";
	public static final String ASSIST_ACCOUNT  = "AssistAccount";
	public static final String ASSIST_PASSWORD  = "AssistPassword";
	public static final String ASSIST_MESSAGE = "AssistMessage";
	
	public static final String RECHECK_NETWORK = "ReCheckNetwork";
	public static final String ALARM_INTERVAL = "AlarmInterval";
	public static final String ALARM_START_FROM_ALARM = "AlarmStartFromAlarm";
	public static final String ALARM_SLEEP = "AlarmSleep";
	
	public static final String UPDATE_MSG_KEY = "keyUpdateMsg";  
	public static final String UPDATE_NEW_VER_KEY = "keyUpdateNewVer"; 
	public static final String UPDATE_AUTO_KEY = "keyUpdateAuto";  
	public static final String LOGIN_USER_NAME_KEY = "keyLoginUserNameInfo"; 

	/**
	 * Holds one fully qualified action string; a sender and a receiver must use this exact value
	 * for their actions to match.
	 */
	public static class Intents {
		public static final String NET_STATUS_CHANGE_ACTION = "com.calbelix.mobileiq.action.NET_STATUS_CHANGE";
	}
	
	/**
	 * Seven camelCase action names; the create and cancel entries come in pairs, one pair for
	 * plain tests and one for speed tests.
	 */
	public static class ServerActions {
		public static final String CREATE_TEST = "createTest";
		public static final String CANCEL_TEST = "cancelTest";
		public static final String CREATE_SPEED_TEST = "createSpeedTest";
		public static final String CANCEL_SPEED_TEST = "cancelSpeedTest";
		public static final String CHANGE_IDENTIFY = "changeIdentify";
		public static final String GET_SYSTEM_STATUS = "getSystemStatus";
		public static final String REPORT_MOBILE_STATUS="reportMobileStatus";
	}
	
	/**
	 * Codes are not contiguous (1 to 6, then 10, 11, 19, 24, 38, 40, 50, 63, 1000, 1002), so names
	 * are found through a switch rather than an array index.
	 */
	public static class TestType { 
		public static final int PING_TYPE =1;  // Ping
		public static final int UDP_TYPE =2;  // UDP
		public static final int TCP_TYPE =3;  // TCP
		public static final int MAIL_TYPE =4;  // Mail
		public static final int DNS_TYPE =5;  // DNS解析测试
		public static final int FTP_TYPE =6;  // FTP
		public static final int TRACE_TYPE =10;  // TRACE
		public static final int HTTP_TYPE =11;  // HTTP浏览测试
		public static final int ONLINE_VIDEO_TYPE =19;  // 视频连接测试
		/**
		 * This code and SPARE_TYPE_1002 have no case in getTypeName, so both map to an empty name.
		 */
		public static final int SPARE_TYPE_24 =24;
		public static final int ADV_PING_TYPE =38;  // ADV Ping
		public static final int HLS_VIDEO_TYPE =40;  // HLS Video
		public static final int MOBILE_TYPE =50;
		public static final int SYSTEM_STATUS_TYPE =63;  // 客户端状态上报
		public static final int WEB_SPEED_TYPE =1000;    // WEB 浏览速度

		public static final int SPARE_TYPE_1002 =1002;
		
		/**
		 * 取得测试类型字符串
		 * @param type	值
		 * @return 该值对应的字符串
		 */
		public static String getTypeName(int type){
			String typeName = "";

			// A code that matches no case keeps the empty default; for example 38 returns
			// "ADV_PING", while 24 or 7 returns "".
			switch(type){
			case PING_TYPE:
				typeName = "PING";
				break;
			case ADV_PING_TYPE:
				typeName = "ADV_PING";
				break;
			case UDP_TYPE:
				typeName = "UDP";
				break;
			case TCP_TYPE:
				typeName = "TCP";
				break;
			case MAIL_TYPE:
				typeName = "MAIL";
				break;
			case DNS_TYPE:
				typeName = "DNS";
				break;
			case TRACE_TYPE:
				typeName = "TRACE";
				break;
			case HTTP_TYPE:
				typeName = "HTTP";
				break;
			case MOBILE_TYPE:
				typeName = "MOBILE";
				break;
			case WEB_SPEED_TYPE:
				typeName="WEB_SPEED";
				break;
			case FTP_TYPE:
				typeName="FTP";
				break;
			case SYSTEM_STATUS_TYPE:
				typeName="SYSTEM STATUS";
				break;
			case ONLINE_VIDEO_TYPE:
				typeName="ONLINE_VIDEO";
				break;
			case HLS_VIDEO_TYPE:
				typeName="HLS_VIDEO";
				break;
			}

			return typeName;
		}
	}
	
	public static class ResultCode {
		public static final int STATUS_NONE = 0;
		
		public static final int STATUS_CODE_7 = 7;
		public static final int STATUS_CODE_21 = 21;
	}
}
