/*
 * Implements UpdateManager.UpdateStore over a JSON version list. It keeps only entries whose
 * platform is android and whose appname matches, builds a bundle holding the force-upgrade flag,
 * compares an entry's version with the local one, and forms the URLs of the version file and the
 * installer under a base address. Each method checks for empty input or a null parse result and
 * then answers with an empty array, null or false.
 */
package com.calbelix.update;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：1.筛选更新信息列表
 * 2.筛选更新信息
 * 3.筛选更新版本
 * 4.获取版本信息文件URL地址
 * 5.获取最新安装包URL地址
 */
public class UpdateInfoProvider implements UpdateManager.UpdateStore {

    @Override
    public JSONArray getJsonArray(String data, String appName) {
        JSONArray result = new JSONArray();
        if (TextUtils.isEmpty(data)) {
            return result;
        }
        JSONArray array = JsonUtils.parseArray(data);
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if(object==null){
                continue;
            }
            String platform = object.optString("platform");
            if (!"android".equals(platform)) {
                continue;
            }
            // An entry without appname gets __ and matches only when appName is __.
            String app = object.optString("appname", "__");
            if (app.equals(appName)) {
                // Matching entries are stored as JSON strings, not objects, so callers must parse
                // each element again.
                result.put(object.toString());
            }
        }
        return result;
    }

    @Override
    public Bundle getBundle(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONObject object = JsonUtils.parseObject(content);
        if (object == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(UpdateConstants.EXTRA_FORCE_UPGRADE, object.optBoolean("forceUpgrade", false));
        return bundle;
    }

    @Override
    public boolean checkVersion(String data, String localVersionName, int localVersionCode) {
        JSONObject child = JsonUtils.parseObject(data);
        if (child == null) {
            return false;
        }
        String oneVerName = child.optString("verName");
        int oneVerCode = child.optInt("verCode");
        // CommonUtils2.isVersionNewer decides which version is newer; a missing verName gives an
        // empty string and a missing verCode gives 0.
        return CommonUtils2.isVersionNewer(oneVerName, oneVerCode, localVersionName, localVersionCode);
    }

    @Override
    public String getString(String baseAddress) {
        if (TextUtils.isEmpty(baseAddress)) {
            return null;
        } else {
            // For example, a base of /srv gives /srv/data/installers/lastest/mobile-version.json.
            return baseAddress + "/data/installers/lastest/mobile-version.json";
        }
    }

    @Override
    public String getStringOrDefault(String baseAddress, String content) {
        if (TextUtils.isEmpty(baseAddress)) {
            return null;
        }
        JSONObject child = JsonUtils.parseObject(content);
        if (child == null) {
            return null;
        }

        // The installer name comes from the entry's apkname, and the file sits in the same folder
        // as the version file.
        String fileName = child.optString("apkname");
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        return baseAddress + "/data/installers/lastest/" + fileName;
    }
}
