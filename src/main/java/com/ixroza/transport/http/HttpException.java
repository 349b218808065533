package com.ixroza.transport.http;

/**
 * An HTTP error status as an exception; its message is "<code> <reason>", and it may carry a
 * message meant for the user.
 */
public class HttpException extends Exception {
    /**
     * Its message is fixed from the code, e.g. "404 Not Found".
     */
    private static final long serialVersionUID = 1L;

    private final HttpResultCode resultCode;
    private String userMessage;

    public HttpException(HttpResultCode code) {
        super(code.toString());
        this.resultCode = code;
    }

    public HttpResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Null until setUserMessage is called.
     */
    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String message) {
        this.userMessage = message;
    }
}
