package com.ralvivan;

import java.util.HashMap;

/**
 * Result maps and value helpers of the command classes.
 */
public final class ResponseUtil {
    public static String getValueAfter(String line, String separator) {
        return ResponseParser.getValueAfter(line, separator);
    }

    public static String extractValue(String line, String separator) {
        return ResponseParser.getValueAfter(line, separator);
    }

    public static HashMap<String, Object> success() {
        return TextParser.successResult();
    }

    public static HashMap<String, Object> failure() {
        return TextParser.failureResult();
    }

    /** Success when the reply holds "SUCCESS". */
    public static HashMap<String, Object> parseResult(String reply) {
        return reply != null && reply.contains("SUCCESS") ? success() : failure();
    }

    public static HashMap<String, Object> singleResult(String reply) {
        return parseResult(reply);
    }
}
