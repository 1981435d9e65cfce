/*
 * Reads the weighting rules for speed-test results from the server session config. It takes the
 * speedTestResultCorrect group from server_customize_properties, parses that group's config string
 * as JSON, and returns the parsed object only if it is enabled and has an items array. Every other
 * case gives null.
 */
package com.calbelix.mobileiq.strategy.inter.impl;

import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.strategy.inter.ISpeedWeightStrategy;
import com.calbelix.util.JsonUtils;

import org.json.JSONObject;

/**
 * 测速结果加权拦截
 */
public class SpeedWeightDefaultStrategy implements ISpeedWeightStrategy {

    @Override
    public JSONObject parseWeightConfig() {
        // 获取自定义配置数据
        JSONObject customProperties = (JSONObject) IManager.ManagerHolder.requireInstance().getServerSession().getConfig(
                "server_customize_properties", (Object) null);
        if (customProperties == null)
            return null;

        JSONObject correctGroup = customProperties.optJSONObject("speedTestResultCorrect");
        if (JsonUtils.isEmptyObject(correctGroup)) {
            return null;
        }
        // The rules are stored as a JSON string inside the group, so they need a second parse.
        // Unparsable text gives null.
        JSONObject object = JsonUtils.parseObject(correctGroup.optString("config"));
        if (object == null)
            return null;
        // A missing enable flag counts as false.
        if (!object.optBoolean("enable", false))
            return null;
        // 无规则不处理
        if (object.optJSONArray("items") == null)
            return null;
        return object;
    }

}
