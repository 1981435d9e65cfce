/*
 * Holds localized strings as one shared JSON tree and answers dot-separated path lookups against
 * it. getInstance lazily creates a single instance, and load reads strings.json from an asset
 * folder chosen by the default locale. load stores that document through addPack under the root
 * key "Lang", so its strings are addressed as "Lang.<key>". getText descends one nested object per
 * segment and reads the final segment as a string, returning null as soon as a segment is missing.
 */
package com.calbelix.lang;

import android.content.Context;
import android.content.res.Resources;

import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MobileIQ language package utility
 */
public class LanguagePack {

    public static String TAG = "MobileIq:LangPackage";

    /**
     * Root of the tree; each pack is a child object keyed by its pack name, and every lookup walks
     * down from here.
     */
    private JSONObject strings = new JSONObject();

    private static LanguagePack instance;

    public static synchronized LanguagePack getInstance() {
        if (instance == null) instance = new LanguagePack();
        return instance;
    }

    public void load(Context context) {
        try {
            // Only the language code "zh" selects the "raw" folder; every other language, English
            // or not, reads "raw-en".
            String raw = Locale.getDefault().getLanguage().equals("zh") ? "raw" :"raw-en";
            InputStream in = context.getResources().getAssets().open(raw + "/strings.json");
            String json = CommonUtils2.readStreamToString(in);

            // put replaces an existing "Lang" entry, so calling load again swaps the whole pack
            // rather than merging into it.
            addPack("Lang", json);

        } catch (Resources.NotFoundException ex) {
            // Asset failures are only logged, and the tree keeps whatever it held before.
            Logger.error(TAG, ex.getMessage());
        } catch (IOException ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    public boolean isReady() {
        return true;
    }

    // The lookup always starts at the root; the passed object is not used.
    private boolean hasPath(String path, JSONObject json) {
        String[] paths = path.split("\\.");
        JSONObject current = null;

        for (int i = 0; i < paths.length; i++) {
            String name = paths[i];
            if (current == null) {
                // Initial or empty
                if (!strings.has(name)) return false;
                try {
                    current = strings.getJSONObject(name);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                // For other nodes
                if (!current.has(name)) return false;
                try {
                    current = current.getJSONObject(name);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    public boolean accepts(String path, int length) {
        return true;
    }

    /**
     * Returns false and leaves the tree unchanged when data is not a JSON object; otherwise stores
     * it under name, replacing any pack with that name.
     */
    public boolean addPack(String name, String data) {
        try {
            JSONObject json = new JSONObject(data);

            strings.put(name, json);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, e.getMessage());
        }

        return false;
    }

    public String getText(String name)  {
        // For "Lang.menu.title" the walk enters "Lang" and "menu" as objects and reads "title" as
        // the string result.
        String[] paths = name.split("\\.");
        JSONObject current = null;
        String text = null;

        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (current == null) {
                // Initial or empty
                if (!strings.has(path)) return null;
                try {
                    if (i == paths.length - 1)
                        text = strings.getString(path);
                    else
                        current = strings.getJSONObject(path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // For other nodes
                if (!current.has(path)) return null;
                try {
                    if (i == paths.length - 1)
                        text = current.getString(path);
                    else
                        current = current.getJSONObject(path);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }

        return text;
    }

}
