/*
 * Builds its message at construction as the code, ": ", and the code's pattern formatted with
 * MessageFormat, keeping the code and the raw arguments for callers.
 */
package com.digev.fw.exception;

import java.text.MessageFormat;

/**
 * Framework exception carrying an error code and the arguments of its message.
 */
public class GException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public GException(ErrorCode code, Object[] args) {
        this(code, args, null);
    }

    public GException(ErrorCode code, Throwable cause) {
        // The cause's message becomes argument {0}, so ERR_UNEXPECTED with a cause saying "boom"
        // reads "ERR_UNEXPECTED: Unexpected error: boom".
        this(code, new Object[] {cause != null ? cause.getMessage() : null}, cause);
    }

    public GException(ErrorCode code, Object[] args, Throwable cause) {
        // Null args format as an empty array, so placeholders stay as literal "{0}", while getArgs
        // still returns null.
        super(code.getCode() + ": " + MessageFormat.format(code.getPattern(), args == null ? new Object[0] : args), cause);
        this.errorCode = code;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
