/* Stand-in for the MDM server's client library (not the real one): the time zone the server works in. */
package com.dalmeto.base.util;

import com.ibm.icu.util.TimeZone;

public final class DWLDateTimeUtilities {

    private DWLDateTimeUtilities() {
    }

    public static TimeZone getCurrentTimeZone() {
        return TimeZone.getDefault();
    }
}
