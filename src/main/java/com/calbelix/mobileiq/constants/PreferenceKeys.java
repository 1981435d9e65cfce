/*
 * Time spans in milliseconds and the names and keys of preference settings, several carrying their
 * own notes.
 */
package com.calbelix.mobileiq.constants;

public interface PreferenceKeys {
	
	/**
	 * ONE_MINUTE_MS is 60000 and ONE_HOUR_MS is 3,600,000; ONE_HOUR_MS_B equals ONE_HOUR_MS.
	 */
	public static final long ONE_MINUTE_MS = 60 * 1000;
	public static final long ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
	public static final long ONE_HOUR_MS_B = 60 * ONE_MINUTE_MS;
	public static final long ONE_DAY_MS = 24 * ONE_HOUR_MS;
	/**
	 * THIRTY_DAYS_MS is 30 × 86,400,000 = 2,592,000,000, above int's maximum of 2,147,483,647; the
	 * product is right only because ONE_DAY_MS is a long, and casting it to int would overflow.
	 */
	public static final long THIRTY_DAYS_MS = 30 * ONE_DAY_MS;
	/**
	 * TEN_SECONDS_MS is 10000 and HUNDRED_MS is 100; both are long, so arithmetic mixing them with
	 * an int is done in long.
	 */
	public static final long TEN_SECONDS_MS = 10 * 1000;
	public static final long HUNDRED_MS = 100;
	public static final String PREFERENCE_CONFIG_NAME = "preference_config";
	public static final String KEY_FAILED_REPORT_DB_SYNC_NOW = "failedReportDatabaseSyncNow";
	public static final String KEY_IP_INFO_LOCATION = "key_ip_info_location";
	public static final String KEY_IP_INFO_LOCAL_IP = "key_ip_info_local_ip";
	public static final String KEY_IP_INFO_INET_IP = "key_ip_info_inet_ip";
	public static final String KEY_IP_INFO_SERVER_NAME = "key_ip_info_server_name";
	public static final String KEY_IP_INFO_CLIENT_ID_NAME= "key_ip_info_client_id_name";
	public static final String VERSION_CHECK = "versionCheck";    /*系统偏好设置，是否启用版本检测，True OR False*/
	public static final String SERVER_NAME = "serverName";
	public static final String DEFAULT_SERVER = "defaultServer";/*系统偏好设置，系统默认使用的服务器名称*/
	public static final String IS_USE_PERSIST_SERVER = "isUsePersistServer";/*系统偏好设置,是否使用默认服务器,true or false*/
	public static final String IS_SYSTEM_TASKBAR_SET_CHECKED = "isSystemTaskBarSetChecked";
	public static final String IS_SYSTEM_AUTO_SET_CHECKED = "isSystemAutoSetChecked";/*系统偏好设置,是否开机自动,true or false*/
	public static final String IS_SYSTEM_BACKGROUND_TEST = "isSystemBackgroundTest";
	public static final String IS_SYSTEM_AUTO_ASSIST_SET_CHECKED = "isSystemAutoAssistSetChecked";/*系统偏好设置,是否开机启动辅助服务,true or false*/
	public static final String IS_SYSTEM_OPEN_GPS_SET_CHECKED = "isSystemOpenGpsSetChecked";
	
	public static final String FAILED_REPORT_DATABASE_ENABLE = "failedReportDatabaseEnable";/*是否启用断网恢复数据临时存储*/
	public static final String FAILED_REPORT_DATABASE_MAX_COUNT = "failedReportDatabaseMaxCount";/*断网恢复数据临时存储保存的最大数目*/
	public static final String FAILED_REPORT_DATABASE_TIMEOUT = "failedReportDatabaseTimeout";
	public static final String FAILED_REPORT_DATABASE_SYNC_PERIOD = "failedReportDatabaseSyncPeriod";/*断网恢复数据临时存储同步请求发送周期*/
}
