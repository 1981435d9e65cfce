package com.ralvivan;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Reply parsers shared by the command classes.
 */
public final class ResponseParser {
    /** The text after the first separator, trimmed; "" when there is none. */
    public static String getValueAfter(String line, String separator) {
        int i = line == null ? -1 : line.indexOf(separator);
        return i < 0 ? "" : line.substring(i + separator.length()).trim();
    }

    /** The value of a "Param value=..." line. */
    public static String parseParamValue(String line) {
        return getValueAfter(line, "Param value=");
    }

    public static String parseMac(String text) {
        return TextParser.extractMac(text);
    }

    /**
     * Success unless the reply reports an error, which then stands in key_exec_failed_detail; an
     * empty reply is a parse error.
     */
    public static HashMap<String, Object> parseExecResult(String reply) throws ParseException {
        if (reply == null || reply.trim().isEmpty()) throw new ParseException("命令没有返回", 0);
        String upper = reply.toUpperCase();
        return upper.contains("ERROR") || upper.contains("FAIL") || upper.contains("INVALID")
                ? failure(reply) : TextParser.successResult();
    }

    public static HashMap<String, Object> parseSimple(String reply) throws ParseException {
        return parseExecResult(reply);
    }

    public static HashMap<String, Object> parseDetailed(String reply) throws ParseException {
        return parseExecResult(reply);
    }

    /** The registration progress from a "regState: STATE" line. */
    public static HashMap<String, Object> parseRegState(String reply) throws ParseException {
        if (reply != null) {
            for (String line : reply.split("\r\n")) {
                if (line.contains("regState")) {
                    try {
                        OnuBeans.RegisterState state = OnuBeans.RegisterState.valueOf(getValueAfter(line, ":"));
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("key_param_onu_registe_progress", new OnuBeans.RegisterProgress(state));
                        return map;
                    } catch (IllegalArgumentException e) {
                        throw new ParseException(line, 0);
                    }
                }
            }
        }
        throw new ParseException("命令没有返回", 0);
    }

    /** A reply of the box MCU: JSON text. */
    public static <T> T parse(byte[] data, Class<T> type) throws IOException {
        if (data == null) throw new IOException("no reply");
        try {
            return new Gson().fromJson(new String(data, StandardCharsets.UTF_8).trim(), type);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    private static HashMap<String, Object> failure(String reply) {
        HashMap<String, Object> map = TextParser.failureResult();
        map.put("key_exec_failed_detail", reply.trim());
        return map;
    }
}
