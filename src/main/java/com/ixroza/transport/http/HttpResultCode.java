/*
 * Each constant is built by known(), which also records it in the KNOWN map while the class
 * initializes, and fromCode reads that map back. The public constructor makes codes outside the
 * map, such as 418, which fromCode never returns. No equals is defined, so two instances with the
 * same code compare equal only when they are the same object.
 */
package com.ixroza.transport.http;

import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP status: its code and reason phrase. The common ones are constants, found by code with
 * fromCode.
 */
public class HttpResultCode {
    /**
     * Must stay declared above the constants: static fields initialize in text order, and a map
     * declared later would still be null when known() first puts into it, failing class
     * initialization.
     */
    private static final Map<Integer, HttpResultCode> KNOWN = new HashMap<Integer, HttpResultCode>();

    public static final HttpResultCode OK = known(200, "OK");
    public static final HttpResultCode CREATED = known(201, "Created");
    public static final HttpResultCode ACCEPTED = known(202, "Accepted");
    public static final HttpResultCode NO_CONTENT = known(204, "No Content");
    public static final HttpResultCode MOVED_PERMANENTLY = known(301, "Moved Permanently");
    public static final HttpResultCode FOUND = known(302, "Found");
    public static final HttpResultCode SEE_OTHER = known(303, "See Other");
    public static final HttpResultCode NOT_MODIFIED = known(304, "Not Modified");
    public static final HttpResultCode TEMPORARY_REDIRECT = known(307, "Temporary Redirect");
    public static final HttpResultCode BAD_REQUEST = known(400, "Bad Request");
    public static final HttpResultCode UNAUTHORIZED = known(401, "Unauthorized");
    public static final HttpResultCode PAYMENT_REQUIRED = known(402, "Payment Required");
    public static final HttpResultCode FORBIDDEN = known(403, "Forbidden");
    public static final HttpResultCode NOT_FOUND = known(404, "Not Found");
    public static final HttpResultCode METHOD_NOT_ALLOWED = known(405, "Method Not Allowed");
    public static final HttpResultCode NOT_ACCEPTABLE = known(406, "Not Acceptable");
    public static final HttpResultCode CONFLICT = known(409, "Conflict");
    public static final HttpResultCode GONE = known(410, "Gone");
    public static final HttpResultCode PRECONDITION_FAILED = known(412, "Precondition Failed");
    public static final HttpResultCode UNSUPPORTED_MEDIA_TYPE = known(415, "Unsupported Media Type");
    public static final HttpResultCode INTERNAL_SERVER_ERROR = known(500, "Internal Server Error");
    public static final HttpResultCode NOT_IMPLEMENTED = known(501, "Not Implemented");
    public static final HttpResultCode SERVICE_UNAVAILABLE = known(503, "Service Unavailable");

    private final int code;
    private final String reason;

    /**
     * Instances made here are not added to KNOWN.
     */
    public HttpResultCode(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    private static HttpResultCode known(int code, String reason) {
        HttpResultCode result = new HttpResultCode(code, reason);
        // A later call with the same code would replace the earlier entry; every constant above
        // has a distinct code.
        KNOWN.put(code, result);
        return result;
    }

    /** The constant for the code, or null when the code is not one of them. */
    public static HttpResultCode fromCode(int code) {
        // The int is boxed for the lookup: fromCode(404) returns NOT_FOUND, fromCode(418) returns
        // null.
        return KNOWN.get(code);
    }

    public int getResultCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String toString() {
        // Gives "404 Not Found" for NOT_FOUND; HttpException uses this text as its message.
        return code + " " + reason;
    }
}
