/*
 * Names the string keys that identify each endpoint URL the client calls, grouped by feature:
 * diagnostic logs, hello checks, login and session, speed tests, verify codes, agent registration,
 * feedback and notices, update checks, custom properties, and cloud or foreign data and files.
 * Each constant's value is the key text itself.
 */
package com.calbelix.mobileiq.d.api;

/**
 * url keys of various api calls
 */
public interface UrlKeys {

    //url_get_client_software_log
    String urlGetClientSoftwareLog = "url_get_client_software_log";

    //上报日志
    String urlUpdateClientSoftwareLog = "url_update_client_software_log";

    //hello 接口
    String urlCloudServerHello = "url_cloud_server_hello";

    String urlForeignServerHello = "url_foreign_server_hello";

    String urlForeignServerReference = "url_foreign_server_reference";

    String urlUserLogout = "url_user_logout";

    //请求用户登陆
    String urlUserLogin = "url_user_login";
    //jwt鉴权
    String urlJwtLogin = "url_jwt_login";
    //分布式服务器
    String urlDistributedServer = "url_distributed_server";
    String urlCreateServerSession = "url_create_server_session";


    String urlReportWebTestResult = "url_report_web_test_result";
    //获取验证码图片
    String urlGetVerifyCode = "url_get_verify_code";

    String urlRegisterTrafficAgent = "url_register_traffic_agent";

    /**
     * Feedbacks  //反馈
     */
    //提交反馈
    String urlUpdateWebFeedback = "url_update_web_feedback"; 	//参数type提交的反馈的类型(包含反馈和建议)
    //拉取通知
    String urlGetNoticeList = "url_get_notice_list";
    //获取反馈列表
    String urlGetWebFeedbackList = "url_get_web_feedback_list"; 	//获取反馈的列表
    /**
     * Holds the same string as urlRegisterTrafficAgent, so the two constants name one key.
     */
    String urlRegisterTrafficAgentAlt = "url_register_traffic_agent";

    /**
     * check update
     */
    String urlCheckUpdate = "url_check_update";

    /**
     * url with customized property  //定制属性
     */
    String urlGetCustomizeProperty = "url_get_customize_property";



    /**
     * The cloud and foreign data keys hold different key texts, one for each data source; the file
     * keys below follow the same pairing.
     */
    String urlGetCloudData = "url_get_cloud_data";
    String urlGetForeignData = "url_get_foreign_data";
    //下载云端文件
    String urlGetCloudFile = "url_get_cloud_file";
    String urlGetForeignFile = "url_get_foreign_file";
    /**
     * The stored key text is spelled "faild", unlike the constant name, so anything that matches
     * on the text must use that spelling.
     */
    String urlReportFailedReference = "url_report_faild_reference";
}
