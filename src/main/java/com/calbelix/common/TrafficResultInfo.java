/*
 * Keeps one shared JSON map of test index entries, read from the asset raw/test_index_name.json,
 * and gives each entry a "name" looked up from LanguagePack. init must run before getIndex or
 * getIndexJson, because indexJson is null until then.
 */
package com.calbelix.common;

import android.content.Context;
import android.content.res.Resources;

import com.calbelix.lang.LanguagePack;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficResultInfo {

    private static final String TAG = "TrafficResultInfo";

    private static TrafficResultInfo instance = new TrafficResultInfo();

    public static TrafficResultInfo getInstance() {
        return instance;
    }

    private JSONObject indexJson = null;

    public void init(Context pContext) {
        loadIndexNames(pContext);
    }

    public JSONObject getIndexJson() {
        return indexJson;
    }

    /**
     * Returns null when the name is missing or its value is not an object. Before init, indexJson
     * is null and this call throws a NullPointerException, which is not caught.
     */
    public JSONObject getIndex(String indexName) {
        try {
            return indexJson.getJSONObject(indexName);
        } catch (JSONException e) {
            Logger.error(TAG, "The index name(" + indexName + ") not found, " + e.getMessage());
            return null;
        }
    }

    private void loadIndexNames(Context pContext) {

        String strJsonContent = null;
        // Read errors are only logged, leaving strJsonContent null for the parse below.
        try {
            InputStream stream = pContext.getResources().getAssets().open("raw/test_index_name.json");
            strJsonContent = CommonUtils2.readStreamToString(stream);

        } catch (Resources.NotFoundException e) {
            Logger.error(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        try {
            indexJson = new JSONObject(strJsonContent);

            Iterator<String> iterator = indexJson.keys();
            while (iterator.hasNext()) {
                String indexName = iterator.next();
                JSONObject indexObj = indexJson.getJSONObject(indexName);

                // Each top-level key is looked up as Lang.testIndexName.<key>, and the text is
                // stored in that entry's "name", replacing any earlier value.
                String key = String.format("Lang.testIndexName.%s", indexName);
                String indexFullName = LanguagePack.getInstance().getText(key);
                indexObj.put("name", indexFullName);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Parser test index name json file failed, " + e.getMessage());
        }

    }
}
