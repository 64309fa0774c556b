/* Stand-in for the MDM server's client library (not the real one): loggers on the log4j 1.2 API, fine being log4j's DEBUG. */
package com.dalmeto.base.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DWLLog4jLoggerFactory {

    public IDWLLogger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }

    IDWLLogger getLogger(String name) {
        final Logger log = Logger.getLogger(name);
        return new IDWLLogger() {
            public boolean isFineEnabled() { return log.isDebugEnabled(); }
            public boolean isInfoEnabled() { return log.isInfoEnabled(); }
            public boolean isWarnEnabled() { return log.isEnabledFor(Level.WARN); }
            public boolean isErrorEnabled() { return log.isEnabledFor(Level.ERROR); }
            public boolean isFatalEnabled() { return log.isEnabledFor(Level.FATAL); }
            public void fine(Object message) { write(Level.DEBUG, message); }
            public void info(Object message) { write(Level.INFO, message); }
            public void warn(Object message) { write(Level.WARN, message); }
            public void error(Object message) { write(Level.ERROR, message); }
            public void fatal(Object message) { write(Level.FATAL, message); }

            private void write(Level level, Object message) {
                if (message instanceof Throwable) {
                    log.log(level, ((Throwable) message).getLocalizedMessage(), (Throwable) message);
                } else {
                    log.log(level, message);
                }
            }
        };
    }
}
