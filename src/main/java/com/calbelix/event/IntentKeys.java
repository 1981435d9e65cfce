package com.calbelix.event;

/**
 * Action
 *
 */
public interface IntentKeys {

    /**
     * Bundle Key
     */
    /** 结果消息标题 */
    String resultTitleKey = "result_title";
    /** 结果消息流水 */
    String resultTokenKey = "result_token";
    /** 结果消息成功状态 */
    String resultSuccessKey = "result_success";
    /** 结果消息内容 */
    String resultContentKey = "result_content";
    /** 结果消息额外内容 */
    String resultExtraKey = "result_extra";
    /** 要执行的事件标识 */
    String resultActionKey = "result_action";


    /**
     * Action
     */
    /** 工具服务 */
    String toolAction = "com.calbelix.manager.tool.ACTION_TOOL";
    /** 采集服务 */
    String agentAction = "com.calbelix.manager.agent.ACTION_AGENT";
    /** 后台服务 */
    String serverAction = "com.calbelix.manager.server.ACTION_SERVER";
    /** 系统服务 */
    String systemAction = "com.calbelix.manager.system.ACTION_SYSTEM";
    /** 升级服务 */
    String updateAction = "com.calbelix.manager.system.ACTION_UPDATE";
    /** App服务 */
    String applicationAction = "com.calbelix.manager.application.ACTION_APPLICATION";

}
