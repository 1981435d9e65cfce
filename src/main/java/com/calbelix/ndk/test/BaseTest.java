/*
 * Runs one agent-backed test through a small status lifecycle and delivers its results to an
 * observer and to status trackers. start() asks the agent to create the test with the parsed args
 * and a fresh callback, then moves the status 0→1→2, and waits on a CountdownTimer when blocked.
 * Agent reports arrive on that callback, are filtered by test id, posted to the main looper
 * through the inner Handler, and handled by handleAgentMessage, which may finish the test and
 * release the wait. stop() cancels the test and returns it to 0; close() stops it, drops its
 * references and moves it to the terminal status 255. The nested Builder assembles the args JSON
 * and creates a concrete test reflectively through its (JSONObject, TestAgent) constructor.
 */
package com.calbelix.ndk.test;

import android.os.Looper;
import android.text.TextUtils;

import com.calbelix.ndk.agent.IAgentDataCallback;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.util.CountdownTimer;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class <code>BaseTest</code>是最基础的任务实现，其他的结果等都应该扩展此类 <br>
 * 此类实现了线程同步，状态管理，以及和 testAgent 的交互 <br>
 * 子类可以对 {@link #updateArgs()} 和 {@link #handleAgentMessage(JSONObject)} 进行重写 <br>
 */
public class BaseTest implements Test {

    protected static final String TAG = "BaseTest";

    /** 测试运行源 */
    protected TestAgent mTestAgent;

    /** 测试参数 */
    protected JSONObject args;

    /** 测试结果 */
    protected JSONObject mResult;

    /** 任务观察者 */
    protected TestObserver mTestObserver;

    /** 任务状态监听者列表 */
    protected List<TestStatusTracker> mTestStatusTrackers;

    /** 任务状态 */
    protected volatile int mStatus = 0;

    /** 用于发送消息 */
    protected Handler mHandler;

    /** 任务执行结果回调监听器 */
    protected volatile IAgentDataCallback mAgentMessageHandler;

    /** 用户自定义标签 */
    protected Object tag;

    /** 用于同步 */
    protected CountdownTimer mLock;

    /** 测试任务总超时时间 */
    protected long mTestDuration;

    /** 目标名称 */
    protected String mDstName;

    /** 测试类型 */
    protected String mTestType;

    /** 任务ID */
    protected long mAgentToken = -1;

    /** 是否阻塞 */
    protected boolean isBlocked;

    /**
     * Registers this test with the TestManager and then parses args through updateArgs. Because
     * updateArgs is overridable and runs here, an override executes before the subclass's own
     * field initializers and constructor body.
     */
    protected BaseTest(JSONObject args, TestAgent agent) {
        this.args = args;
        // The handler is bound to the main looper, so agent results reach handleAgentMessage on
        // the main thread.
        this.mHandler = new Handler();
        this.mLock = new CountdownTimer();
        this.mTestAgent = agent;
        TestManager.get().invokeManage(this);
        updateArgs();
    }

    @Override
    public long getTestId() {
        return mAgentToken;
    }

    @Override
    public JSONObject getParameter() {
        return args;
    }

    @Override
    public JSONObject getResult() {
        return mResult;
    }

    @Override
    public void setParameter(JSONObject parameter) {
        // Replacing the args re-runs updateArgs, so the target name, duration and type follow the
        // new object, while mAgentToken keeps the value from the last start().
        args = parameter;
        updateArgs();
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String getDstName() {
        return mDstName;
    }

    @Override
    public long getDuration() {
        return mTestDuration;
    }

    @Override
    public void registerObserver(TestObserver observer) {
        mTestObserver = observer;
    }

    @Override
    public void setBlocked(boolean block) {
        isBlocked = block;
        // Clearing the flag releases the lock, which lets a start() already waiting in its blocked
        // branch return early.
        if (!isBlocked) mLock.release();
    }

    @Override
    public synchronized void addStatusTracker(TestStatusTracker tracker) {
        // The list is created lazily, and null or duplicate trackers are ignored, so each tracker
        // is notified once per status change.
        if (mTestStatusTrackers == null) mTestStatusTrackers = new ArrayList<>();
        if (tracker != null && !mTestStatusTrackers.contains(tracker)) mTestStatusTrackers.add(tracker);
    }

    @Override
    public synchronized void removeStatusTracker(TestStatusTracker tracker) {
        if (mTestStatusTrackers != null) mTestStatusTrackers.remove(tracker);
    }

    @Override
    public boolean isTesting() {
        // True only for statuses 1 and 2, the two that start() sets in turn; 0, 3 and 255 count as
        // not testing.
        return mStatus > 0 && mStatus < 3;
    }

    @Override
    public String getTestType() {
        return mTestType;
    }

    @Override
    public void start() {
        // Status 255 is terminal after close(). Any status above 0 means a run is in progress, so
        // a test can be started again only once completion or stop() has returned it to 0.
        if (mStatus == 255) {
            Logger.error(TAG, "The test has been destroyed, can't start any more!");
            return;
        }
        if (mStatus > 0) {
            Logger.error(TAG, "You have start test and can't start again when running!");
            return;
        }
        // Each run gets a new callback instance, and AgentMessageHandler ignores reports that
        // reach any instance which is no longer the current one.
        mResult = null;
        //创建并设置消息监听器
        mAgentMessageHandler = new AgentMessageHandler();
        // The token returned by the agent becomes the test id and is compared with the testId of
        // every reported result.
        mAgentToken = onCreateTest(args, mAgentMessageHandler);
        if (Logger.enabled) Logger.debug(TAG, String.valueOf(args));
        // Trackers see 1 and then 2. Results that arrive before status 2 is set are dropped by
        // Handler.postResult. When blocked, the wait is limited to mTestDuration / 1000 + 10000;
        // with the builder's default testTimeout that is 30000000 / 1000 + 10000 = 40000.
        changeStatus(1);
        changeStatus(2);
        //如果是阻塞任务, 则等待任务结束之后，才能执行其后面的逻辑
        if (isBlocked) {
            //等待时间额外延长，防止Test没有回调导致程序卡死
            mLock.setTimeout(mTestDuration / 1000 + 10000);
            //开始阻塞
            mLock.await();
        }
    }

    /** 创建测试任务 */
    protected long onCreateTest(JSONObject args, IAgentDataCallback callback) {
        // Subclasses override this together with onCancelTest to use a different agent entry
        // point.
        return mTestAgent.createTest(args, callback);
    }

    protected void changeStatus(int newStatus) {
        // Once 255 is set, no further status is applied or reported to trackers.
        if (mStatus == 255) {
            Logger.debug(TAG, "This test has been closed, can't change the status!");
            return;
        }
        mStatus = newStatus;
        // Trackers are notified from a copy of the list, so a tracker can add or remove trackers
        // inside onStatusChanged without disturbing the loop.
        List<TestStatusTracker> trackers = mTestStatusTrackers == null ? null : new ArrayList<>(mTestStatusTrackers);
        if (trackers != null) {
            for (TestStatusTracker tracker : trackers) {
                tracker.onStatusChanged(this, mStatus);
            }
        }
    }

    /**
     * 根据 <code>args</code> 更新目标名称、测试时长 <code>mTestDuration</code> 以及测试类型 <br>
     * 参数必须在执行测试之前更新，可以被子类 override <br>
     */
    protected void updateArgs() {
        // Precondition: args must hold a resources array and a parameter object. The opt calls
        // return null for missing keys, so the chained call would then throw a
        // NullPointerException. An empty resources array only yields an empty target name.
        JSONObject dest = args.optJSONArray("resources").optJSONObject(0);
        if (dest != null) mDstName = dest.optString("name");
        else mDstName = "";
        // testTimeout reads as 0 when absent. testType is read as an int and turned into text, so
        // a missing type yields "0".
        mTestDuration = args.optJSONObject("parameter").optLong("testTimeout");
        mTestType = args.optJSONObject("parameter").optInt("testType") + "";
    }

    @Override
    public void stop() {
        stop(true);
    }

    /**
     * 停止测试任务，如果 <code>verbos</code> 为 true ，则在无法停止时打印一条信息
     *
     * @param verbos 是否显示一条信息
     */
    private void stop(boolean verbos) {
        // Status 0 covers both a test that never started and one that already finished, because
        // completion and stop() both return to 0; either case is a no-op.
        if (mStatus < 1) {
            if (verbos) Logger.debug(TAG, "You didn't start test so you can't stop it!");
            return;
        }
        if (mStatus == 255) {
            if (verbos) Logger.debug(TAG, "The test has been destroyed!");
            return;
        }
        // The order matters. Releasing the lock first wakes a blocked start(). Clearing the
        // handler drops results already queued for the main thread. Nulling the callback makes
        // later agent reports fail the identity check before the agent is told to cancel.
        mLock.release();
        mHandler.clear();
        mAgentMessageHandler = null;
        onCancelTest(mAgentToken);
        // Trackers see 0 directly, without passing through 3.
        changeStatus(0);
    }

    protected void onCancelTest(long token) {
        mTestAgent.cancelTest(token);
    }

    @Override
    public void close() {
        if (mStatus == 255) {
            Logger.debug(TAG, "The test has been destroyed!");
        } else {
            //如果测试可以被关闭，先停止测试
            stop(false);
            // Once stop(false) has run, the references are dropped. start, stop and changeStatus
            // all check for 255 first, so after close none of them acts.
            args = null;
            mResult = null;
            mHandler = null;
            mDstName = null;
            mTestAgent = null;
            mTestObserver = null;
            mAgentMessageHandler = null;
            mTestDuration = -1;
            //更新状态为删除状态
            changeStatus(255);
            // Trackers are cleared only after they have been notified of 255.
            if (mTestStatusTrackers != null) {
                mTestStatusTrackers.clear();
                mTestStatusTrackers = null;
            }
        }
    }

    /**
     * 处理 agent 发送过来的消息，当返回true时表明消息已被处理 <br>
     * 你可以重写此方法以便处理不同的情况 <br>
     */
    protected boolean handleAgentMessage(JSONObject param) {
        // Only a running test (status 2) handles messages. After completion the status is 0, so a
        // result queued behind the completing one is ignored and false is returned.
        if (mStatus != 2) return false;
        if (param == null) return false;
        // Either taskCompleted or complete marks the final report. Trackers see 3, the observer
        // gets the final result, and then trackers see 0, which leaves the test ready for another
        // start().
        if (param.optBoolean("taskCompleted") || param.optBoolean("complete")) {
            changeStatus(3);
            mResult = param;
            // Dropping the callback here means any further agent reports for this run are
            // discarded at the identity check.
            mAgentMessageHandler = null;
            TestObserver observer = mTestObserver;
            if (observer != null) observer.onReceiveMessage(this, mResult);
            //在完成状态回调之后再将状态设置为默认值
            changeStatus(0);
        } else {
            // Intermediate reports replace mResult, so getResult() holds the most recent handled
            // message.
            mResult = param;
            TestObserver observer = mTestObserver;
            if (observer != null) observer.onReceiveMessage(this, mResult);
        }
        //唤醒sleep，使程序继续执行
        mLock.release();
        // Returns true for every message handled while running, whether final or intermediate. The
        // lock was released in both cases, so a blocked start() resumes after the first handled
        // message.
        return true;
    }

    /**
     * 测试结果回调
     */
    protected class AgentMessageHandler implements IAgentDataCallback {
        @Override
        public void onReportResult(String result) {
            // Reports that reach an instance which is no longer mAgentMessageHandler, after
            // stop(), completion or a restart, are ignored.
            if (mAgentMessageHandler != this) return;
            if (TextUtils.isEmpty(result)) return;
            Logger.info(TAG, "Test ( id = " + mAgentToken + " ) result:");
            Logger.debug(result);
            // The report is parsed as a JSON array that may hold results for several tests.
            JSONArray array = JsonUtils.parseArray(result);
            if (JsonUtils.isEmptyArray(array)) return;
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                if (JsonUtils.isEmptyObject(jo)) continue;
                // Only objects whose testId equals the token are posted. With token 7,
                // {"testId":7} is posted, while {"testId":8} and an entry without testId (read as
                // -1) are skipped.
                if (mAgentToken != -1 && jo.optInt("testId", -1) == mAgentToken)
                    mHandler.postResult(jo);
            }
        }

    }

    /**
     * 负责发送任务结果，由于采用的多线程，存在线程同步问题，所以，这里使用了 Handler 处理同步 <br>
     */
    class Handler extends android.os.Handler {

        /**
         * Holds runnables still waiting on the main looper, so that clear() can remove them.
         */
        List<Runnable> callbacks = new ArrayList<>();

        Handler() {
            super(Looper.getMainLooper());
        }

        synchronized void postResult(final JSONObject result) {
            // Results are queued only while the status is 2. Each runnable removes itself from the
            // list before calling handleAgentMessage, which checks the status again on the main
            // thread.
            if (mStatus != 2) return;
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    callbacks.remove(this);
                    handleAgentMessage(result);
                }
            };
            callbacks.add(callback);
            post(callback);
        }

        /**
         * Called by stop() to cancel results that were posted but have not run yet.
         */
        synchronized void clear() {
            for (Runnable callback : callbacks) removeCallbacks(callback);
            callbacks.clear();
        }

    }

    /**
     * 基础子类共有方法的抽取
     */
    protected static abstract class Builder<K> {

        /**
         * K is the concrete builder type. Each setter returns this cast to K, so calls can be
         * chained on the subclass.
         */
        protected static final String TAG = "BaseTest.Builder";

        /** 测试类型 */
        protected final String TEST_TYPE;
        /** 最终参数 */
        protected JSONObject mFinalArgs;
        /** 参数 */
        protected JSONObject mParameter;
        /** 资源信息 */
        protected JSONArray mResources;
        /** 测试参数 */
        protected JSONObject mTestParameter;
        /** 缺省值 */
        protected JSONObject mDefaultValue;
        /** 测试I/O */
        protected TestAgent mTestAgent;

        /**
         * Every shorter constructor ends in the three-argument one. Without an agent,
         * TestAgent.Stub.getTestAgent() is used, and a string parameter is first parsed to a
         * JSONObject.
         */
        protected Builder(String type) {
            this(type, (JSONObject) null);
        }

        protected Builder(String type, TestAgent agent) {
            this(type, (JSONObject) null, agent);
        }

        protected Builder(String type, String parameter) {
            this(type, JsonUtils.parseObject(parameter));
        }

        protected Builder(String type, String parameter, TestAgent agent) {
            this(type, JsonUtils.parseObject(parameter), agent);
        }

        protected Builder(String type, JSONObject parameter) {
            this(type, parameter, TestAgent.Stub.getTestAgent());
        }

        protected Builder(String type, JSONObject parameter, TestAgent agent) {
            mTestAgent = agent;
            //去除可能存在的空格
            TEST_TYPE = type.trim();
            mFinalArgs = new JSONObject();
            // Without a parameter, the agent's defaults for this type become the parameter object.
            // Otherwise the given object's entries are copied into a new top-level object.
            if (parameter == null) loadBaseParameterFromSystem();
            else JsonUtils.copyInto(mFinalArgs, parameter);
            // The hooks run in this fixed order after checkArgs, all inside the super constructor.
            // Subclass fields they assign must therefore have no initializers, since those would
            // run afterwards and overwrite the values.
            checkArgs();
            onTestParameterPrepared(mTestParameter);
            onDefaultValuePrepared(mDefaultValue);
            onParameterPrepared(mParameter);
            onResourcesPrepared(mResources);
            onFinalArgsPrepared(mFinalArgs);
        }

        /**
         * 如果没有传入参数，则从系统中读取基本参数 <br>
         */
        private void loadBaseParameterFromSystem() {
            // A null result is only logged; checkArgs then builds a default parameter object.
            mParameter = mTestAgent.getDefaultParameter(TEST_TYPE);
            if (mParameter == null) {
                Logger.error(TAG, "Error occurred when loading parameter from system!");
            } else {
                JsonUtils.putValue(mFinalArgs, "parameter", mParameter);
            }
        }

        /**
         * 检查参数
         */
        private void checkArgs() {
            // detachPrevious is set to true on every builder, overriding any value from the input.
            JsonUtils.putValue(mFinalArgs, "detachPrevious", true);
            mParameter = mFinalArgs.optJSONObject("parameter");
            // A missing parameter gets a full default set; its testTimeout is what
            // BaseTest.updateArgs later reads as mTestDuration.
            if (mParameter == null) {
                mParameter = new JSONObject();
                JsonUtils.putValue(mFinalArgs, "parameter", mParameter);
                JsonUtils.putValue(mParameter, "testType", Integer.parseInt(TEST_TYPE));
                JsonUtils.putValue(mParameter, "dependTestId", 0);
                JsonUtils.putValue(mParameter, "taskId", 1);
                JsonUtils.putValue(mParameter, "taskInterval", 300000000);
                JsonUtils.putValue(mParameter, "taskBeginTime", 0);
                JsonUtils.putValue(mParameter, "taskLifeTime", 0);
                JsonUtils.putValue(mParameter, "taskExecuteCount", 1);
                JsonUtils.putValue(mParameter, "testTimeout", 30000000);
            }
            // resources, testParameter and defaultValue are each created empty and put into their
            // parent when absent, so the hooks and setters never receive null.
            mResources = mFinalArgs.optJSONArray("resources");
            if (mResources == null) {
                mResources = new JSONArray();
                JsonUtils.putValue(mFinalArgs, "resources", mResources);
            }
            mTestParameter = mParameter.optJSONObject("testParameter");
            if (mTestParameter == null) {
                mTestParameter = new JSONObject();
                JsonUtils.putValue(mParameter, "testParameter", mTestParameter);
            }
            mDefaultValue = mParameter.optJSONObject("defaultValue");
            if (mDefaultValue == null) {
                mDefaultValue = new JSONObject();
                JsonUtils.putValue(mParameter, "defaultValue", mDefaultValue);
            }
        }

        /**
         * Empty hooks for subclasses; each receives the object that checkArgs prepared.
         */
        protected void onTestParameterPrepared(JSONObject mTestParameter) {
        }

        protected void onDefaultValuePrepared(JSONObject mDefaultValue) {
        }

        protected void onParameterPrepared(JSONObject mParameter) {
        }

        protected void onResourcesPrepared(JSONArray mResources) {
        }

        protected void onFinalArgsPrepared(JSONObject mFinalArgs) {
        }

        /**
         * These setters write into mParameter, the parameter object held in mFinalArgs, and must
         * be called before build() so the built test reads them.
         */
        public K setTestId(int testId) {
            JsonUtils.putValue(mParameter, "testId", testId);
            return (K) this;
        }

        public K setDependTestId(int dependTest) {
            JsonUtils.putValue(mParameter, "dependTestId", dependTest);
            return (K) this;
        }

        public K setTaskId(int taskId) {
            JsonUtils.putValue(mParameter, "taskId", taskId);
            return (K) this;
        }

        public K setTaskInterval(int taskInterval) {
            JsonUtils.putValue(mParameter, "taskInterval", taskInterval);
            return (K) this;
        }

        public K setTaskBeginTime(long taskBeginTime) {
            JsonUtils.putValue(mParameter, "taskBeginTime", taskBeginTime);
            return (K) this;
        }

        public K setTaskLifeTime(long taskLifeTime) {
            JsonUtils.putValue(mParameter, "taskLifeTime", taskLifeTime);
            return (K) this;
        }

        public K setTaskExecuteCount(int taskExecuteCount) {
            JsonUtils.putValue(mParameter, "taskExecuteCount", taskExecuteCount);
            return (K) this;
        }

        public K setTestTimeout(long testTimeout) {
            JsonUtils.putValue(mParameter, "testTimeout", testTimeout);
            return (K) this;
        }

        /**
         * Copies into the existing testParameter object, which other setters also write to,
         * instead of replacing it.
         */
        public K setTestParameter(JSONObject testParameter) {
            JsonUtils.copyInto(mTestParameter, testParameter);
            return (K) this;
        }

        /**
         * With no resources, a single entry is created. Otherwise destNodeIp is overwritten on
         * every existing entry.
         */
        public K setDestNodeIp(String dest) {
            if (mResources.length() == 0) {
                JSONObject res = new JSONObject();
                JsonUtils.putValue(res, "destNodeIp", dest);
                mResources.put(res);
            } else {
                for (int i = 0; i < mResources.length(); i++) {
                    JSONObject res = mResources.optJSONObject(i);
                    JsonUtils.putValue(res, "destNodeIp", dest);
                }
            }
            return (K) this;
        }

        /**
         * beforeBuild runs first so subclasses can finish mFinalArgs. The class needs a
         * (JSONObject, TestAgent) constructor, which may be non-public because of setAccessible.
         * The test receives mFinalArgs itself, so builder changes made after build also change
         * that test's args.
         */
        protected <T extends Test> T build(Class<T> clazz) {
            beforeBuild(mFinalArgs, mTestAgent);
            T test = null;
            try {
                Constructor<T> con = clazz.getDeclaredConstructor(JSONObject.class, TestAgent.class);
                con.setAccessible(true);
                test = con.newInstance(mFinalArgs, mTestAgent);
            } catch (Exception e) {
                // On failure the error is only logged; afterBuild gets null and its result is returned.
                Logger.debug(TAG, String.valueOf(e));
            }
            test = afterBuild(test);
            return test;
        }

        /**
         * Hook to adjust or replace the built test; it may receive null when construction failed.
         */
        protected <T extends Test> T afterBuild(T test) {
            return test;
        }

        protected void beforeBuild(JSONObject finalArgs, TestAgent testAgent) {
        }

        public abstract Test build();

    }

}
