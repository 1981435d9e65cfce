/*
 * Reads the XML with Android's pull parser in a single forward pass and builds one PrintInfo per
 * Print element. The parse uses two pieces of state: the current PrintInfo and its text list. Both
 * are created at a Print start tag, filled by the Code, EntityTypeId and Text tags inside it, and
 * handed over at the Print end tag.
 */
package cn.com.ixvodor.extapi.template;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlUtil {

    /**
     * Returns null on any exception, including null or malformed input. A Code, EntityTypeId or
     * Text tag outside a Print element also returns null, because it reaches a null printInfo.
     */
    public static List<PrintInfo> getPrintInfos(String strXml) {
        List<PrintInfo> printInfos = null;
        List<String> texts = null;
        PrintInfo printInfo = null;
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            InputStream inputStream = new ByteArrayInputStream(strXml.getBytes("UTF-8"));
            pullParser.setInput(inputStream, "UTF-8");
            int event = pullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        // The result list exists only from the document start, so a well-formed
                        // document with no Print elements yields an empty list.
                        printInfos = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("Print".equals(pullParser.getName())) {
                            printInfo = new PrintInfo();
                            texts = new ArrayList<>();
                        } else if ("Code".equals(pullParser.getName())) {
                            // nextText consumes the element's text and its end tag, so the END_TAG
                            // case below never sees Code, EntityTypeId or Text.
                            printInfo.setCode(pullParser.nextText());
                        } else if ("EntityTypeId".equals(pullParser.getName())) {
                            printInfo.setType(pullParser.nextText());
                        } else if ("Text".equals(pullParser.getName())) {
                            // Text values are kept in document order, and that order is the index
                            // order the templates read them in.
                            texts.add(pullParser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Print".equals(pullParser.getName())) {
                            printInfo.setTextList(texts);
                            printInfos.add(printInfo);
                            // Clearing the reference means a stray child tag after this Print
                            // fails the parse instead of modifying an entry that has already been
                            // stored.
                            printInfo = null;
                        }
                        break;
                }
                event = pullParser.next();
            }
            inputStream.close();
            return printInfos;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
