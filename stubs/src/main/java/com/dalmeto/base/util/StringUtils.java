/* Stand-in for the MDM server's client library (not the real one): string checks. */
package com.dalmeto.base.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNonBlank(String value) {
        return value != null && value.trim().length() > 0;
    }
}
