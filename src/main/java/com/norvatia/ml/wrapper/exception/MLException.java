package com.norvatia.ml.wrapper.exception;

/**
 * Raised by the library's operations; carries a status so callers can tell a client error from a
 * server failure, and an optional detail.
 */
public class MLException extends Exception {

    private final StatusCode statusCode;
    /**
     * May be null, and the two-argument constructor always leaves it null.
     */
    private final String detail;

    /**
     * A server failure (INTERNAL_SERVER_ERROR) with no detail.
     */
    public MLException(String message, Throwable cause) {
        this(StatusCode.INTERNAL_SERVER_ERROR, message, null, cause);
    }

    /**
     * The status is stored as given and never checked, so null stays null.
     */
    public MLException(StatusCode statusCode, String message, String detail, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.detail = detail;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getDetail() {
        return detail;
    }
}
