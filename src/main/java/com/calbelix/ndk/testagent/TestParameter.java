/*
 * Declares the lookup of default parameters by test type. It also holds the string type codes, the
 * ping sub-type ints and a Stub that lazily creates one shared AgentParameterImpl. TestAgentImpl
 * gets the instance through asInterface and clears it on close.
 */
package com.calbelix.ndk.testagent;

import android.content.Context;

import com.calbelix.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * 测试代理参数接口声明
 *
 */
public interface TestParameter {

    JSONObject getDefaultParameter(String type);

    /**
     * String codes, in the form that getDefaultParameter takes as its type argument.
     */
    interface TestType {

        String PING = "1";
        String UDP = "2";
        String TCP = "3";
        String DNS = "5";
        String HTTP = "11";
        String FTP = "6";
        String VIDEO = "19";
        /**
         * 软件诊断
         */
        String DIAGNOSIS = "1002";
        /**
         * 下载
         */
        String DOWNLOAD = "1000";
        /**
         * 上传
         */
        String UPLOAD = "1001";
        /**
         * WLAN Test
         */
        String WLAN_GENERAL = "24";
        /**
         * softPing
         */
        String PING_ADVANCED = "38";
        /**
         * HLS
         */
        String HLS = "40";
        /**
         * 移动网络状态
         */
        String MOBILE_STATUS = "50";

        /**
         * 系统状态测试
         */
        String SYSTEM_STATUS = "63";

        String TRACE = "10";

        String MAIL = "4";

    }

    @Retention(RetentionPolicy.SOURCE)
    @interface TestTypePolicy {

    }

    interface PingTestType {
        int TEST_PING_ICMP = 0;
        int TEST_PING_UDP = 1;
        int TEST_PING_TCP = 2;
    }

    /**
     * 测试代理初始化信息工具类调用封装
     *
     */
    class Stub {
        private static final String TAG = "TestParameter.Stub";
        private static TestParameter instance;

        /**
         * Synchronized lazy creation; the context is used only on the first call, when the asset
         * is read.
         */
        public synchronized static TestParameter asInterface(Context context) {
            if (instance == null) {
                instance = new AgentParameterImpl(context);
            }

            return instance;
        }

        /**
         * Logs and returns null until asInterface has created the instance.
         */
        public synchronized static TestParameter getTestParameter() {
            if (instance == null) {
                Logger.error(TAG, "Test parameter is not initialized! You should call method "
                        + "\"asInterface(Context)\" to initialize it!");
            }

            return instance;
        }

        /**
         * Called from TestAgentImpl.close, so the next asInterface call reads the asset again.
         */
        static void clear() {
            instance = null;
        }
    }
}
