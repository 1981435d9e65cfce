/*
 * Defines the contract shared by every network test: lifecycle calls, observers for agent
 * messages, status trackers, parameter and result access as JSON, and an arbitrary tag. The status
 * codes are ordered integers that callers compare with < and >. Stub gives access to the agent
 * through TestAgent.Stub.
 */
package com.calbelix.ndk.test;

import android.content.Context;

import com.calbelix.common.Releasable;
import com.calbelix.ndk.testagent.TestAgent;

import org.json.JSONObject;

public interface Test extends Releasable {

    void start();

    void stop();

    /**
     * 设置测试的阻塞
     *
     * @param isBlocked 是否阻塞
     */
    void setBlocked(boolean isBlocked);

    void registerObserver(TestObserver observer);

    void addStatusTracker(TestStatusTracker tracker);

    void removeStatusTracker(TestStatusTracker tracker);

    void setParameter(JSONObject parameter);

    /**
     * 返回地址
     */
    String getDstName();

    long getTestId();

    long getDuration();

    int getStatus();

    JSONObject getResult();

    JSONObject getParameter();

    String getTestType();

    /**
     * 自定义存储的对象
     */
    Object getTag();

    void setTag(Object tag);

    boolean isTesting();

    /**
     * Ordered so that range checks work: 0 < 1 < 2 < 3 < 255. VALUE_INVALID, at -1, lies below all
     * of them.
     */
    interface TestStatus {

        int STATUS_READY = 0;

        int STATUS_WAITING = 1;

        int STATUS_STARTED = 2;

        int STATUS_END = 3;

        int STATUS_DESTROY = 255;

        int VALUE_INVALID = -1;
    }

    interface TestStatusTracker {

        void onStatusChanged(Test tag, int status);
    }


    public interface TestObserver {

        void onReceiveMessage(Test tag, JSONObject args);
    }

    /**
     * Delegates to TestAgent.Stub. asInterface is synchronized on the Stub class, while
     * getTestAgent is not.
     */
    class Stub {

        private static final String TAG = "Test.Stub";

        public static synchronized TestAgent asInterface(Context context) {
            return TestAgent.Stub.asInterface(context);
        }

        public static TestAgent getTestAgent() {
            return TestAgent.Stub.getTestAgent();
        }
    }


}
