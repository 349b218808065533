package com.digev.fw.exception;

/**
 * Unchecked wrapper of a GException, for code paths that may not throw checked exceptions.
 */
public class RuntimeGException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeGException(GException cause) {
        // Keeps the GException's message and holds it as the cause.
        super(cause.getMessage(), cause);
    }
}
