package com.ralvivan.support.util.hex;

public final class HexUtil {
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) for (byte b : data) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
