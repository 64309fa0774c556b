/* Stand-in for the MDM server's client library (not the real one): the exception the server's request handler throws. */
package com.dalmeto.base.exception;

public class DWLResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWLResponseException(String message) {
        super(message);
    }

    public DWLResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
