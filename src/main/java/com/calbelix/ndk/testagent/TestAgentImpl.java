/*
 * Wraps an Agent object and keeps local flags that mirror its results. The constructor creates the
 * Agent, fetches the shared TestParameter and stores a new AgentServiceConfig. By default it then
 * starts the agent with the config and log paths from that config. Test creation, cancellation and
 * status watches pass straight to Agent. setAgentConfig also caches the referenceAgents list,
 * which getReferences cuts down to one, two or all reference servers. close shuts down, stops and
 * clears both singletons.
 */
package com.calbelix.ndk.testagent;

import android.content.Context;
import android.text.TextUtils;

import com.calbelix.ndk.agent.Agent;
import com.calbelix.ndk.agent.IAgentDataCallback;
import com.calbelix.ndk.agent.IAgentStatusCallback;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 测试代理实现
 *
 */
class TestAgentImpl implements TestAgent {

    private static final String TAG = "TestAgent";
    private Agent mAgent;
    private String packageName;
    private TestParameter mTestParameter;
    private Context mContext;
    private boolean mAutoStart;

    private JSONObject referenceJson;
    /**
     * Last value returned by getReferences; a count outside 0 to 3 returns it again.
     */
    private String references = "";
    private boolean isStarted;

    private boolean isLoadFinish = false;

    private boolean isServerRegistered;
    private AgentServiceConfig mAgentServiceConfig;
    /**
     * Full list from the last config that contained referenceAgents. The single and pair arrays
     * below are caches built from it and are reset when it is replaced.
     */
    JSONArray referenceArray;
    private JSONArray singleReferenceArray, pairReferenceArray;

    TestAgentImpl(Context context, boolean autoStart) {
        super();
        Logger.error("当前start0:"+System.currentTimeMillis());
        mAgent = new Agent(context);
        Logger.error("当前start1:"+System.currentTimeMillis());
        //初始化应用的包名

        packageName = context.getPackageName();
        mTestParameter = TestParameter.Stub.asInterface(context);
        // A fresh config has every interval at VALUE_INVALID and auto-connect off, so this call
        // only stores it. startAgent below needs it stored first.
        setAgentServiceConfig(new AgentServiceConfig(context));

        if (autoStart)
            startAgent();

    }

    TestAgentImpl(Context context) {
        this(context, true);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public boolean isLoadFinish() {
        return this.isLoadFinish;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isServerRegistered() {
        return isServerRegistered;
    }

    @Override
    public boolean startAgent() {
        Logger.debug(TAG, "Start agent!");
        //1.pathCloudAgentFile 配置文件地址
        //2.pathLogFile 日志地址
        String pathCloudAgentFile = mAgentServiceConfig.getCloudAgentFilePath();
        String pathLogFile = mAgentServiceConfig.getLogFilePath();

        Logger.debug(TAG, "Agent file path: " + pathCloudAgentFile);
        Logger.debug(TAG, "Log file path: " + pathLogFile);
        //打印出agent start时间
        Logger.error("当前start:"+System.currentTimeMillis());
        // isStarted simply mirrors what Agent returns for this call.
        isStarted = mAgent.startAgent(pathCloudAgentFile, pathLogFile);
        return isStarted;
    }

    @Override
    public boolean stopAgent() {
        // The flag is inverted: a successful stop sets isStarted to false, and the method returns
        // true.
        isStarted = !mAgent.stopAgent();
        Logger.debug(TAG, "Stop agent " + (isStarted ? "failed!" : "success!"));
        return !isStarted;
    }

    @Override
    public boolean register2Server() {
        String serverConfig = mAgentServiceConfig.getServerConfig();
        Logger.info(TAG, "Ready to register agent to server, its config is: " + serverConfig);

        // A null or empty config means the device id or the server host is missing. In that case
        // Agent is not called and isServerRegistered keeps its value.
        if (TextUtils.isEmpty(serverConfig)) {
            return false;
        } else {
            isServerRegistered = mAgent.register2Server(serverConfig);
            Logger.info(TAG, "Register agent to server " + (isServerRegistered ? "success!" : "failed!"));

            return isServerRegistered;
        }
    }

    @Override
    public boolean shutdownFromServer() {
        // Same inversion as stopAgent: a successful shutdown clears isServerRegistered.
        isServerRegistered = !mAgent.shutdownFromServer();
        Logger.debug(TAG, "Shut down from server " + (isServerRegistered ? "failed!" : "success!"));
        return !isServerRegistered;
    }

    @Override
    public boolean cancelTest(long iTestID) {
        Logger.debug(TAG, "Cancel a speed test, id = " + iTestID);
        return mAgent.cancelTest(iTestID);
    }

    @Override
    public long createTest(String speedJson, IAgentDataCallback dataCallback) {
        // The overloads without a type pass 1 as the test type.
        return createTest(speedJson, dataCallback, 1);
    }

    @Override
    public long createTest(JSONObject speedJson, IAgentDataCallback dataCallback) {
        // speedJson must not be null, since toString is called on it.
        return createTest(speedJson.toString(), dataCallback, 1);
    }

    @Override
    public long createTest(String speedConfig, IAgentDataCallback dataCallback, int type) {
        Logger.debug(TAG, "Crate a test:");
        Logger.verbose(TAG, speedConfig);

        return mAgent.createTest(speedConfig, dataCallback, type);
    }

    @Override
    public boolean cancelSpeedTest(long iTestID) {
        Logger.debug(TAG, "Cancel a speed test, id = " + iTestID);
        return mAgent.cancelSpeedTest(iTestID);
    }

    @Override
    public long createSpeedTest(String speedJson, IAgentDataCallback dataCallback) {
        return createSpeedTest(speedJson, dataCallback, 1);
    }

    @Override
    public long createSpeedTest(String speedJson, IAgentDataCallback dataCallback, int type) {
        Logger.debug(TAG, "Crate a speed test:");
        Logger.verbose(TAG, speedJson);

        return mAgent.createSpeedTest(speedJson, dataCallback, type);
    }

    @Override
    public long addAgentStatusNotify(IAgentStatusCallback callback) {
        return mAgent.addAgentStatusNotify(callback);
    }

    @Override
    public void removeAgentStatusNotify(long iWatchID) {
        mAgent.removeAgentStatusNotify(iWatchID);
    }

    @Override
    public void setStartAgentInterval(long intervalInSeconds) {
        mAgent.updateStartAgentInterval(intervalInSeconds);
    }

    @Override
    public void setConnectAgentInterval(long intervalInSeconds) {
        mAgent.updateConnectAgentInterval(intervalInSeconds);
    }

    @Override
    public void setAgentStatusInterval(long intervalInSeconds) {
        mAgent.updateAgentStatusInterval(intervalInSeconds);
    }

    @Override
    public void setRegisterInterval(long intervalInSeconds) {
        mAgent.updateRegisterInterval(intervalInSeconds);
    }

    @Override
    public void setAgentConfig(String config) {
        // The raw config is always saved through Agent. If it does not parse or has no
        // referenceAgents key, the cached reference lists are kept as they were.
        this.referenceJson = JsonUtils.parseObject(config);
        //将下载消息中的，参考服务端发过来的信息转成JSONArray
        if (this.referenceJson != null && this.referenceJson.has("referenceAgents")) {
            // optJSONArray returns null when the value is not an array, and getReferences then
            // reports no references.
            this.referenceArray = this.referenceJson.optJSONArray("referenceAgents");
            //配置更新时清空已缓存的参考服务端列表
            if (this.singleReferenceArray != null) {
                this.singleReferenceArray = null;
            }
            if (this.pairReferenceArray != null) {
                this.pairReferenceArray = null;
            }
        }
        Logger.verbose(TAG, config);
        mAgent.saveAgentConfig(config);
    }

    @Override
    public void close() {
        // shutdownFromServer and stopAgent use mAgent, so they run before it is nulled. After
        // close this instance must not be used again, and asInterface builds a new one.
        shutdownFromServer();
        stopAgent();
        mAgent = null;
        mTestParameter = null;
        mAgentServiceConfig = null;
        TestAgent.Stub.clear();
        TestParameter.Stub.clear();
        Logger.debug(TAG, "Close test agent!");
    }

    @Override
    public AgentServiceConfig getAgentServiceConfig() {
        return mAgentServiceConfig;
    }

    @Override
    public void setAgentServiceConfig(AgentServiceConfig agentServiceConfig) {
        // Null is rejected and the current config stays in place.
        if (agentServiceConfig == null) {
            Logger.error(TAG, "You can't set agent service config to null!");
            return;
        } else {
            Logger.debug(TAG, "Set agent service config: ");
            Logger.verbose(TAG, agentServiceConfig.toString());
        }

        this.mAgentServiceConfig = agentServiceConfig;

        // Each interval goes to Agent only if it was set. For example, a config with only
        // setRegisterInterval(30) triggers only updateRegisterInterval(30).
        long param;

        if ((param = mAgentServiceConfig.getAgentStatusInterval()) != AgentServiceConfig.VALUE_INVALID) {
            setAgentStatusInterval(param);
        }

        if ((param = mAgentServiceConfig.getConnectAgentInterval()) != AgentServiceConfig.VALUE_INVALID) {
            setConnectAgentInterval(param);
        }

        if ((param = mAgentServiceConfig.getStartAgentInterval()) != AgentServiceConfig.VALUE_INVALID) {
            setStartAgentInterval(param);
        }

        if ((param = mAgentServiceConfig.getRegisterInterval()) != AgentServiceConfig.VALUE_INVALID) {
            setRegisterInterval(param);
        }

        // Re-registers when already registered or when auto-connect is on, shutting down first so
        // the new device id and host take effect. After a successful shutdown, a null server
        // config leaves isServerRegistered false.
        if (isServerRegistered() || mAgentServiceConfig.isAutoConnectServer()) {
            shutdownFromServer();
            register2Server();
        }
    }

    @Override
    public String getReferences(int Number) { // Number:0或1单一服务端，2两个服务端，3全部
        //如果没有参考服务端则返回空
        if (referenceArray == null||referenceArray.length()<1) {
            return "";
        }
        switch (Number) {
            case 0:
            case 1:
                //传入 0 或 1 时仅只传入单个参考服务端
                if (this.singleReferenceArray == null) {
                    // 首启动 或者 配置更新
                    this.singleReferenceArray = new JSONArray();
                    this.singleReferenceArray.put(this.referenceArray.optJSONObject(0));// 前提是与参考服务端list已经解析好
                }
                references = this.singleReferenceArray.toString();
                break;
            case 2:
                //传入 2 仅只传两个参考服务端
                if (this.pairReferenceArray == null) {
                    pairReferenceArray = new JSONArray();
                    int rLen = this.referenceArray.length();
                    if (rLen < 2) { //若只有一个，则重复放入同一个参考服务端
                        pairReferenceArray.put(this.referenceArray.optJSONObject(0));
                        pairReferenceArray.put(this.referenceArray.optJSONObject(0));
                        // 避免空指针
                    } else { // 为大于等于 2 个时做特殊处理
                        // For n servers, a random start index i in [0, n) is paired with (i + 1) %
                        // n, which wraps around, so the two indexes always differ. For example, n
                        // = 3 and i = 2 give indexes 2 and 0.
                        Random random = new Random(System.currentTimeMillis());
                        int index = random.nextInt(rLen);// 防止取得超出最大值，使用平移法处理数据。
                        int index2 = ((index + 1) % rLen);
                        pairReferenceArray.put(this.referenceArray.optJSONObject(index));// 前提是与参考服务端list已经解析好
                        pairReferenceArray.put(this.referenceArray.optJSONObject(index2));// 前提是与参考服务端list已经解析好
                    }
                }
                references = pairReferenceArray.toString();
                break;
            case 3:
                if (this.referenceArray != null && this.referenceArray.length() > 0) {
                    references = this.referenceArray.toString();
                } else {
                    // 长度为零
                    references = "";
                }
                break;
            default:
                // 其他值保持上一次的结果
                break;
        }
        return references;
    }

    @Override
    public JSONObject getDefaultParameter(String type) {
        return mTestParameter.getDefaultParameter(type);
    }
}
