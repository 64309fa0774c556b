/* Stand-in for the MDM server's client library (not the real one): hands out log4j-backed loggers. */
package com.dalmeto.base.logging;

public final class DWLLoggerManager {

    private static final DWLLog4jLoggerFactory factory = new DWLLog4jLoggerFactory();

    private DWLLoggerManager() {
    }

    public static IDWLLogger getLogger(Class<?> type) {
        return factory.getLogger(type);
    }

    public static IDWLLogger getLogger(String name) {
        return factory.getLogger(name);
    }
}
