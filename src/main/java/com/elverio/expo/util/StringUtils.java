package com.elverio.expo.util;

public class StringUtils {
    /**
     * True for null, an empty string or one of spaces only.
     */
    public static boolean isNullOrEmpty(String value) {
        // trim also drops tabs, newlines and other control characters.
        return value == null || value.trim().length() == 0;
    }
}
