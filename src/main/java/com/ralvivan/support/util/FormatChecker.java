package com.ralvivan.support.util;

/**
 * Checks a MAC address written as six hex pairs with ':' or '-' between them.
 */
public final class FormatChecker {
    public static boolean isValid(String mac) {
        return mac != null && mac.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");
    }
}
