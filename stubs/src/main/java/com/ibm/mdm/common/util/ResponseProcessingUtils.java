/* Stand-in for the MDM server's client library (not the real one): decides whether a failed response is worth another try. */
package com.ibm.mdm.common.util;

import com.dalmeto.base.exception.DWLResponseException;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResponseProcessingUtils {

    private static final Pattern FAULT_CODE = Pattern.compile("<faultcode>(.*?)</faultcode>", Pattern.DOTALL);
    private static final Pattern FAULT_STRING = Pattern.compile("<faultstring>(.*?)</faultstring>", Pattern.DOTALL);

    private ResponseProcessingUtils() {
    }

    /**
     * True when the exception's text holds a faultcode whose value is in faultCodes, or a
     * faultstring whose value is in faultStrings.
     */
    public static boolean shouldRetry(Set<String> faultCodes, Set<String> faultStrings, DWLResponseException e) {
        String text = e.getMessage();
        return text != null && (holds(FAULT_CODE, text, faultCodes) || holds(FAULT_STRING, text, faultStrings));
    }

    private static boolean holds(Pattern element, String text, Set<String> values) {
        Matcher m = element.matcher(text);
        while (m.find()) {
            if (values.contains(m.group(1).trim())) {
                return true;
            }
        }
        return false;
    }
}
