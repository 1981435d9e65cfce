/*
 * Static text helpers for device replies: hex encoding, a digit check, regex extraction of
 * numbers, MAC addresses and 0x literals. It also builds the success and failure maps keyed by
 * key_exec_result that BaseOnuCommand.checkExecResult reads.
 */
package com.ralvivan;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextParser {

    private static String HEX_CHARS = "0123456789ABCDEF";

    public static String toHex(String str) {
        // Uses the platform default charset. Each byte becomes two uppercase hex digits, masked
        // first so negative bytes also work; e.g. A (0x41) gives 41.
        byte[] bytes = str.getBytes();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_CHARS.charAt((b & 240) >> 4)).append(HEX_CHARS.charAt(b & 15));
        }
        return sb.toString();
    }

    public static boolean isDigits(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // True only for a string made wholly of ASCII digits; null or empty is false.
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    public static String extractNumber(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Returns the first signed integer or decimal, e.g. rx -12.5 dBm gives -12.5; no match
            // gives an empty string.
            Matcher matcher = Pattern.compile("\\-?\\d+(\\.\\d+)?").matcher(str);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return "";
    }

    public static String extractMac(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Returns the first MAC written as six colon-separated hex pairs; dash-separated forms
            // are not matched.
            Matcher matcher = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}").matcher(str);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return "";
    }

    public static String extractHex(String str) {
        if (!TextUtils.isEmpty(str)) {
            Matcher matcher = Pattern.compile("\\b0[xX][0-9a-fA-F]+\\b").matcher(str);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return "";
    }

    public static long parseHex(String str) {
        String extractHex = extractHex(str);
        if (TextUtils.isEmpty(extractHex)) {
            throw new IllegalArgumentException("参数不合法:hexSrc-->" + str);
        }
        // Example: val 0x1F extracts 0x1F, strips the prefix and parses 1F as 31. A value beyond
        // the range of long makes parseLong throw NumberFormatException.
        return Long.parseLong(extractHex.replaceAll("^0[x|X]", ""), 16);
    }

    public static HashMap<String, Object> successResult() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("key_exec_result", true);
        return hashMap;
    }

    public static HashMap<String, Object> failureResult() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("key_exec_result", false);
        return hashMap;
    }
}
