package com.digev.fw.exception;

/**
 * An error code: a key and a message pattern whose {0}, {1}... are filled from the arguments of a
 * GException.
 */
public class ErrorCode {
    /**
     * One argument: GException's cause constructor passes the cause's message, so a null message
     * prints "null".
     */
    public static final ErrorCode ERR_UNEXPECTED = new ErrorCode("ERR_UNEXPECTED", "Unexpected error: {0}");

    private final String code;
    private final String pattern;

    public ErrorCode(String code, String pattern) {
        this.code = code;
        this.pattern = pattern;
    }

    public String getCode() {
        return code;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * The key only; the pattern appears in GException messages.
     */
    public String toString() {
        return code;
    }
}
