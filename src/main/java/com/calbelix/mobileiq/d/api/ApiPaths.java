/*
 * Holds the relative request paths, each starting with "/", for the client's diagnostics, hello,
 * login and logout, session, speed-test report, verify-code image, agent registration and feedback
 * calls.
 */
package com.calbelix.mobileiq.d.api;

/**
 * 目前和鉴权一些接口的路径
 */
public interface ApiPaths {

    //上报诊断信息
    String updateClientSoftwareLogPath = "/updateClientSoftwareLog";

    String helloPath = "/hello";

    //注销登录
    String logoutPath = "/logout";

    //请求用户登陆
    String loginPath = "/login";

    String getRelatedSystemPropertyListPath = "/getRelatedSystemPropertyList";


    /**
     * 鉴权相关接口
     */
    String createSessionPath = "/createSession";

    //请求上报web测速的结果
    String reportWebTestResultPath = "/reportWebTestResult";

    //获取验证码，w h宽和高
    //width=95&height=21
    String getVerifyCodeImagePath = "/getVerifyCodeImage?width=95&height=21";

    String registerTrafficAgentPath = "/registerTrafficAgent";


    //反馈相关接口
    //参数type提交的反馈的类型(包含反馈和建议)
    String updateWebFeedbackPath = "/updateWebFeedback";

    //获取反馈的列表
    String getWebFeedbackListPath = "/getWebFeedbackList";

    /**
     * Holds the same text as registerTrafficAgentPath, so both constants lead to one endpoint.
     */
    String registerTrafficAgentAltPath = "/registerTrafficAgent";

}
