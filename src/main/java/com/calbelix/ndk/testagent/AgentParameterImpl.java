/*
 * Loads the bundled asset raw/parameter_default.json once, at construction, and serves default
 * parameters for each test type from it. A type is first looked up in the "MAPPING" object to get
 * a section name. That section is then merged into a fresh JSONObject, which is returned to the
 * caller.
 */
package com.calbelix.ndk.testagent;

import android.content.Context;
import android.text.TextUtils;

import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 测试代理参数实现，将获取对应测试的参数配置进行了封装。
 *
 */
class AgentParameterImpl implements TestParameter {
    private static final String TAG = "AgentParameterImpl";
    /**
     * Stays null if reading the asset throws IOException, and getDefaultParameter then throws on
     * every call.
     */
    private JSONObject parameterConfig;

    AgentParameterImpl(Context context) {
        try {
            parameterConfig = JsonUtils.parseObject(CommonUtils2
                    .readStreamToString(context.getResources().getAssets().open("raw/parameter_default.json")));
        } catch (IOException e) {
            Logger.errorWithStack(TAG, e);
        }
    }

    @Override
    public JSONObject getDefaultParameter(String testType) {
        if (parameterConfig == null) {
            throw new RuntimeException("Agent parameter config not initialized!");
        }
        // Two-step lookup: the test type code maps to a section name through MAPPING, and that
        // section holds the defaults. An unknown type yields an empty string, so the method
        // returns null.
        String parameterType = parameterConfig.optJSONObject("MAPPING").optString(testType);
        if (TextUtils.isEmpty(parameterType)) {
            Logger.error(TAG, "MobileIq don't have this type ( " + testType + " ) test!");
            return null;
        }

        JSONObject parameters = new JSONObject();
        JsonUtils.mergeInto(parameters, parameterConfig.optJSONObject(parameterType));
        return parameters;
    }
}
