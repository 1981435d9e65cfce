package com.calbelix.log;

import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * xml format printer: indents the document when it parses, else prints it unchanged.
 */
class XmlLogger {

    static void printXml(String tag, String xml, String headString) {
        String message = xml;
        if (xml != null) {
            try {
                Source input = new StreamSource(new StringReader(xml));
                StreamResult output = new StreamResult(new StringWriter());
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(input, output);
                message = output.getWriter().toString().replaceFirst(">", ">\n");
            } catch (Exception e) {
                message = xml;
            }
        }

        LogGroup.printBorder(tag, true);
        String[] lines = (headString + Log2.LINE_SEPARATOR + message).split(Log2.LINE_SEPARATOR);
        for (String line : lines) {
            Log.d(tag, "║ " + line);
        }
        LogGroup.printBorder(tag, false);
    }
}
