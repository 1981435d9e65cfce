package com.calbelix.ndk.testagent;

import com.calbelix.ndk.agent.IAgentDataCallback;
import com.calbelix.ndk.agent.IAgentStatusCallback;

import org.json.JSONObject;

/**
 * The control surface of TestAgent. TestAgentImpl forwards each call to Agent.
 */
public interface TestController {

    boolean startAgent();

    boolean stopAgent();

    boolean register2Server();

    boolean shutdownFromServer();

    /**
     * @param iTestID int value, TestID. (If TestID is invalid, return FALSE).
     * @return CancelSpeedTest results, true:success, false:failed.
     * @brief Cancel a speed test...
     */
    boolean cancelSpeedTest(long iTestID);

    /**
     * @param speedJson JSON format string, Crate test request.
     * @param dataCallback The data callback object
     * @return the test id
     * @brief Create a speed test, if params invalid, returns -1, otherwise returns test id.
     */
    long createSpeedTest(String speedJson, IAgentDataCallback dataCallback);

    /**
     *
     * @param speedJson JSON format string, Crate test request.
     * @param dataCallback The data callback object
     * @param testType the test type id.
     * @return the test id
     * @brief Create a speed test, if params invalid, returns -1, otherwise returns test id.
     */
    long createSpeedTest(String speedJson, IAgentDataCallback dataCallback, int testType);

    /**
     * Forwarded to Agent.cancelTest, which is separate from cancelSpeedTest.
     */
    boolean cancelTest(long iTestID);

    /**
     * In TestAgentImpl the two-argument overloads pass test type 1.
     */
    long createTest(String speedJson, IAgentDataCallback dataCallback);

    long createTest(JSONObject pingRequest, IAgentDataCallback dataCallback);

    long createTest(String speedJson, IAgentDataCallback dataCallback, int testType);

    /**
     * @param callback agent status callback function
     * @return callback id
     * @brief Add agent status notify handler.
     */
    long addAgentStatusNotify(IAgentStatusCallback callback);

    /**
     * @param iWatchID watch-id , return by AddAgentStatusNotify
     * @brief Empty agent status callback list.
     */
    void removeAgentStatusNotify(long iWatchID);

    /**
     * The value is passed unchanged to Agent. In AgentServiceConfig, -1 means the interval is left
     * unset.
     */
    void setStartAgentInterval(long intervalInSeconds);

    void setConnectAgentInterval(long intervalInSeconds);

    void setAgentStatusInterval(long intervalInSeconds);

    void setRegisterInterval(long intervalInSeconds);

    /**
     * Takes raw JSON text. A "referenceAgents" array in it becomes the source for getReferences.
     */
    void setAgentConfig(String baseConfigJason);

    /**
     * 获取参考服务端字段内容
     * <br>number 为多引用的数量控制</br>
     * @param number
     *              0 或 1 单一服务端
     *              2 双引用
     *              3 全部参考服务端
     * @return 需要传送给引擎控制型的字段
     */
    String getReferences(int number);

}
