/* Stand-in for the MDM server's client library (not the real one): the logger its callers use. */
package com.dalmeto.base.logging;

public interface IDWLLogger {

    boolean isFineEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    boolean isFatalEnabled();

    void fine(Object message);

    void info(Object message);

    void warn(Object message);

    void error(Object message);

    void fatal(Object message);
}
