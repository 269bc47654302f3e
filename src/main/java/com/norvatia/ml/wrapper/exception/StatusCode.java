package com.norvatia.ml.wrapper.exception;

/**
 * Tells a client error from a server failure.
 */
public enum StatusCode {
    /**
     * The tests expect this for a missing model or object.
     */
    BAD_REQUEST,
    /**
     * The two-argument MLException constructor always uses this one.
     */
    INTERNAL_SERVER_ERROR
}
