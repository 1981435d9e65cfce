/*
 * Loads a JSON table from a raw resource when the class is initialized and looks up city entries
 * by code. Lookups return upper-cased fields, or an empty string when anything is missing.
 */
package com.calbelix.mobileiq.aaa;

import android.content.Context;
import android.text.TextUtils;

import com.calbelix.mobileiq.R;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class CityCodeParser {
    /**
     * Keyed by codes as strings, with each entry carrying code and name fields. It stays null if
     * no Application existed at class load, because prepare runs only from the static block.
     */
    private static JSONObject sCityCodeMap;

    static {
        prepare();
    }

    private static void prepare() {
        if (!JsonUtils.isEmptyObject(sCityCodeMap)) {
            return;
        }

        Context app = CommonUtils2.getApplication();
        if (app == null) {
            return;
        }

        InputStream in = null;

        try {
            in = app.getResources().openRawResource(R.raw.city_code_mapper);

            sCityCodeMap = JsonUtils.parseObject(CommonUtils2.readStreamToString(in));

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CommonUtils2.closeQuietly((Closeable) in);
        }
    }

    private static JSONObject getCityCodeObj(int code) {
        // Negative codes and an unloaded table give null, which getCityCode turns into an empty
        // string.
        if (sCityCodeMap != null && code >= 0) {
            return sCityCodeMap.optJSONObject(Integer.toString(code));
        }

        return null;
    }

    /**
     * The lookup uses the decimal string of code, so 12 reads key "12".
     */
    static String getCityCode(int code) {
        JSONObject cook = getCityCodeObj(code);
        if (cook == null) {
            return "";
        } else {
            return cook.optString("code", "").toUpperCase();
        }
    }

    /**
     * The cityCode string is used directly as the key, matching the areano value passed through
     * formatUserInfo and fillAAAInfoTo.
     */
    static String getCityName(String cityCode) {
        if (sCityCodeMap == null || TextUtils.isEmpty(cityCode)) {
            return "";
        }

        JSONObject cook = sCityCodeMap.optJSONObject(cityCode);
        if (cook == null) {
            return "";
        } else {
            return cook.optString("name", "").toUpperCase();
        }
    }
}
