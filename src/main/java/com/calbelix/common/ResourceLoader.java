/*
 * Loads string, integer and string-array values from XML files under the app's assets values
 * folders into two maps held by one eagerly created instance, read and overridden afterwards
 * through static accessors. load must run before the getters return anything from files. Later
 * files overwrite earlier keys, so a language folder's entries replace the base ones.
 */
package com.calbelix.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceLoader {

    private static ResourceLoader instance = new ResourceLoader();

    private static final String TAG = "Resources";

    private final Map<String, Object> strings = new HashMap<String, Object>();

    private final Map<String, Object> integers = new HashMap<String, Object>();

    private ResourceLoader() {

    }

    /**
     * With language "en" the order is values/parameters.xml, values/strings.xml, then
     * values-en/strings.xml, so English entries win; a Chinese locale keeps only the base strings.
     */
    public void load(Context context) {
        loadFile(context, "", "parameters.xml");

        // default string
        strings.put("", "");
        loadFile(context, "", "strings.xml");

        // device language
        String postfix = "-" + Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(postfix) && !"-zh".equals(postfix)) {
            loadFile(context, postfix, "strings.xml");
        }
    }

    private void loadFile(Context context, String postfix, String strxml) {
        InputStream xml = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlpull = factory.newPullParser();
            xml = context.getAssets().open(
                    "values/" + strxml);
            xmlpull.setInput(xml, "utf-8");
            parseXml(xmlpull);
            xml.close();
            xml = null;

            xmlpull = factory.newPullParser();
            xml = context.getAssets().open(
                    "values" + postfix + "/" + strxml);
            xmlpull.setInput(xml, "utf-8");
            parseXml(xmlpull);
        } catch (Exception e) {
        } finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Keys come from each tag's first attribute. Items of a string-array are joined with spaces
     * and split on whitespace when the array closes, so an item containing spaces becomes several
     * elements: items "a b" and "c" give [a, b, c]. A parse error ends this file, keeping entries
     * already stored.
     */
    private void parseXml(XmlPullParser parser) {
        int event;
        String name = "";
        StringBuilder value = null;
        try {
            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("integer".equals(tag)) {
                        integers.put(parser.getAttributeValue(0),
                                Integer.parseInt(parser.nextText()));
                    } else if ("string".equals(tag)) {
                        strings.put(parser.getAttributeValue(0),
                                parser.nextText());
                    } else if ("string-array".equals(tag)) {
                        value = new StringBuilder();
                        name = parser.getAttributeValue(0).trim();
                    } else if ("item".equals(tag)) {
                        value.append(parser.nextText() + " ");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("string-array".equals(tag)) {
                        String[] list = value.toString().trim().split("\\s+");
                        for (int i = 1; i < list.length; i++) {
                            list[i] = list[i].trim();
                        }
                        strings.put(name, list);
                        value = null;
                        name = "";
                    }
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Arrays share the strings map, so asking getString for an array id throws ClassCastException,
     * as does getStringArray for a plain string id; an unknown id returns null.
     */
    public static String getString(String id) {
        return (String) instance.strings.get(id);
    }

    public static String[] getStringArray(String id) {
        return (String[]) instance.strings.get(id);
    }

    public static Integer getInteger(String id) {
        return (Integer) instance.integers.get(id);
    }

    public static void putString(String id,String value) {
        instance.strings.put(id,value);
    }

    public static void putStringArray(String id,String[] values) {
        instance.strings.put(id,values);
    }

    public static void putInteger(String id,int value) {
        instance.integers.put(id,value);
    }

    public static ResourceLoader getInstance() {
        return instance;

    }
}
