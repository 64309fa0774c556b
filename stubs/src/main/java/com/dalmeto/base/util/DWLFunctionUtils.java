/* Stand-in for the MDM server's client library (not the real one): value conversions. */
package com.dalmeto.base.util;

import java.sql.Timestamp;

public final class DWLFunctionUtils {

    private DWLFunctionUtils() {
    }

    public static boolean isEmpty(String value) {
        return !StringUtils.isNonBlank(value);
    }

    public static Integer getIntegerFromString(String value) {
        return Integer.valueOf(value.trim());
    }

    /** Reads yyyy-[m]m-[d]d hh:mm:ss[.f...]. */
    public static Timestamp getTimestampFromTimestampString(String value) {
        return Timestamp.valueOf(value.trim());
    }
}
