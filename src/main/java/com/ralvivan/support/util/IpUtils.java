package com.ralvivan.support.util;

/**
 * Dotted IPv4 address check.
 */
public class IpUtils {
    public static boolean isValid(String ip) {
        if (ip == null) return false;
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            if (p.isEmpty() || p.length() > 3) return false;
            for (char c : p.toCharArray()) if (c < '0' || c > '9') return false;
            if (Integer.parseInt(p) > 255) return false;
        }
        return true;
    }
}
