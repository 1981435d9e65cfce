/*
 * Declares the public face of the test agent: start and stop, server registration, test control
 * from TestController and parameter lookup from TestParameter. It also holds enums that map agent
 * kinds and connection states to integer codes. Stub keeps a single process-wide TestAgentImpl.
 * That instance is created on the first asInterface call with auto start on, and cleared when it
 * is closed.
 */
package com.calbelix.ndk.testagent;

import android.content.Context;

import com.calbelix.common.Releasable;
import com.calbelix.ndk.agent.Agent;
import com.calbelix.util.Logger;

/**
 * 对测试代理接口声明，其中对测试代理进行了很好的封装，具体操作如下： <br>
 * 1. 启动或停止代理 <br>
 * 2. 注册或注销测试服务 <br>
 * 3. 创建及取消测试 <br>
 * 4. 获取或配置测试代理参数信息
 *
 */
public interface TestAgent extends Releasable, TestParameter, TestController {

    Integer[] TYPE_SPEED_TEST = {1, 1000};
    /**
     * 代理默认状态刷新时间间隔
     */
    long DEFAULT_AGENT_STATUS_UPDATE_INTERVAL = 1000L;

    // 代理类型
    @SuppressWarnings("WeakerAccess")
    enum AgentType {
        /**
         * Sent as plain ints; for example, AGENT_TYPE_TRAFFIC_WEB.intValue() gives the 3 that
         * AgentServiceConfig.getServerConfig puts in agentType.
         */
        AGENT_TYPE_RESERVED(0),

        // 以下是 TRAFFIC 类测试代理
        AGENT_TYPE_TRAFFIC_DEVICE(1),   // 流量设备，比如手机
        AGENT_TYPE_TRAFFIC_SOFTWARE(2), // 流量软件
        AGENT_TYPE_TRAFFIC_WEB(3),      // 流量WEB（页面）

        // 以下是 SERVER 类测试代理
        AGENT_TYPE_TEST_SERVER(4),  // 测试服务器
        AGENT_TYPE_TRAFFIC_CLOUD(5),// 流量云平台
        AGENT_TYPE_TEST_SUBSYSTEM(6);// 测试子系统

        private int value = 0;

        AgentType(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }

    enum ConnectStatus {
        CONNECTED(1),
        CONNECTING(2),
        DISCONNECTED(3);

        private int val = 0;

        ConnectStatus(int val) {
            this.val = val;
        }

        public int intVal() {
            return val;
        }

        /**
         * Maps codes 1 and 2 to their states; every other value, including 3, 0 and negatives,
         * becomes DISCONNECTED.
         */
        public static ConnectStatus of(int status) {
            switch (status) {
                case 1:
                    return CONNECTED;
                case 2:
                    return CONNECTING;
                default:
                    return DISCONNECTED;
            }
        }
    }


    /**
     * 测试结束类型
     *
     */
    interface FinishType extends Agent.TestFinishType {
    }

    /**
     * 测试代理是否启动
     *
     * @return 是否启动
     */
    boolean isStarted();

    /**
     * 测试代理是否加载完成
     *
     * @return 是否加载完成
     */
    boolean isLoadFinish();

    /**
     * 返回应用的包名。
     *
     * @return 应用的包名
     */
    String getPackageName();

    /**
     * 该参数是否已经注册到平台。
     *
     * @return true or false
     */
    boolean isServerRegistered();

    /**
     * 启动代理
     *
     * @return 成功或失败
     */
    boolean startAgent();

    /**
     * 停止代理
     *
     * @return 成功或失败
     */
    boolean stopAgent();

    /**
     * 注册代理到服务器<br> 运行前提：
     * <ol>
     * <li>必须设置WebDeviceId</li>
     * <li>必须设置服务器地址Server address</li>
     * </ol>
     *
     * @return 成功或失败
     */
    boolean register2Server();

    /**
     * 从服务器注销代理
     *
     * @return 成功或失败
     */
    boolean shutdownFromServer();

    AgentServiceConfig getAgentServiceConfig();

    void setAgentServiceConfig(AgentServiceConfig agentServiceConfig);

    /**
     * 测试代理工具类调用封装
     *
     */
    class Stub {

        private static final String TAG = "TestAgent.Stub";
        /**
         * Shared by asInterface and getTestAgent. clear resets it to null, so the next asInterface
         * call builds a fresh agent.
         */
        private static TestAgentImpl instance;

        /**
         * 初始化测试代理单例，调用该方法会初始化测试代理，并且默认启动测试代理。
         *
         * @param context the context
         */
        public synchronized static TestAgent asInterface(Context context) {
            // Synchronized, so concurrent first calls build only one instance. Once it exists, the
            // context passed in is ignored.
            if (instance == null) {
                instance = new TestAgentImpl(context);
            }
            return instance;
        }

        /**
         * 获取代理单例
         *
         * @return TestAgent 单例
         */
        public static TestAgent getTestAgent() {
            // Unlike asInterface, this method is not synchronized and never creates the agent;
            // before asInterface has run it logs and returns null.
            if (instance == null) {
                Logger.error(TAG, "Test agent is not initialized! You should call method \"asInterface(Context)\" "
                        + "to initialize it!");
            }

            return instance;
        }

        /**
         * Called from TestAgentImpl.close.
         */
        static void clear() {
            instance = null;
        }
    }
}
