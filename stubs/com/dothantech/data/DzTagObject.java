// Stand-in for the label printer vendor's XML tag tree (LPAPI SDK, not served): parses an XML text into tags.
package com.dothantech.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DzTagObject {
    public String TagName;
    private final Map<String, String> properties = new HashMap<>();
    private final List<DzTagObject> children = new ArrayList<>();
    private final StringBuilder content = new StringBuilder();

    /** The root tag of xml, or null when xml is not well formed. */
    public static DzTagObject valueOf(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            List<DzTagObject> open = new ArrayList<>();
            DzTagObject root = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    DzTagObject tag = new DzTagObject();
                    tag.TagName = parser.getName();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        tag.properties.put(parser.getAttributeName(i).toLowerCase(), parser.getAttributeValue(i));
                    }
                    if (open.isEmpty()) {
                        root = tag;
                    } else {
                        open.get(open.size() - 1).children.add(tag);
                    }
                    open.add(tag);
                } else if (event == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    open.get(open.size() - 1).content.append(parser.getText());
                }
            }
            return root;
        } catch (Exception e) {
            return null;
        }
    }

    /** The child tags named tag (case-insensitive), in order; never null. */
    public List<DzTagObject> getChildren(String tag) {
        List<DzTagObject> result = new ArrayList<>();
        for (DzTagObject child : children) {
            if (child.TagName.equalsIgnoreCase(tag)) result.add(child);
        }
        return result;
    }

    /** The attribute name, or else the content of the first child tag of that name; null when neither exists. */
    public String getProperty(String name) {
        String value = properties.get(name.toLowerCase());
        if (value != null) return value;
        List<DzTagObject> list = getChildren(name);
        return list.isEmpty() ? null : list.get(0).getContent();
    }

    public String getContent() {
        return content.toString().trim();
    }
}
