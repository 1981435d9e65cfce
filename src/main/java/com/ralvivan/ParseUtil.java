package com.ralvivan;

import java.util.HashMap;

/**
 * Value helpers of the Hisense commands (tcapi "key=value" and "key: value" lines).
 */
public final class ParseUtil {
    /** The value after the first ':' or '=' of a line, whichever comes first. */
    public static String getValue(String line) {
        int colon = line.indexOf(':'), equals = line.indexOf('=');
        if (colon < 0 && equals < 0) return "";
        int i = colon < 0 ? equals : equals < 0 ? colon : Math.min(colon, equals);
        return line.substring(i + 1).trim();
    }

    public static String getValueAfter(String line, String separator) {
        return ResponseParser.getValueAfter(line, separator);
    }

    public static String parseMac(String text) {
        return TextParser.extractMac(text);
    }

    /** Success when the reply holds the keyword. */
    public static HashMap<String, Object> parseResult(String reply, String keyword) {
        return reply != null && reply.contains(keyword) ? TextParser.successResult() : TextParser.failureResult();
    }
}
