package com.obnefen.etkamobile.data.webbackend;

/**
 * Thrown when a call to the backend fails.
 */
public class ApiException extends Exception {
    public ApiException(final String message) {
        super(message);
    }

    public ApiException(final Throwable cause) {
        super(cause);
    }
}
