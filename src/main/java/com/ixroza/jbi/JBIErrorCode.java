/*
 * Each constant pairs an identifier with a message template holding one {0} placeholder.
 * WSDLMessageDenormalizer throws NO_METHOD_FOUND with the operation name as its single argument.
 */
package com.ixroza.jbi;

import com.digev.fw.exception.ErrorCode;

/**
 * Error codes of the JBI layer.
 */
public class JBIErrorCode {
    public static final ErrorCode INTERNAL_SYSTEM_ERROR = new ErrorCode("INTERNAL_SYSTEM_ERROR", "Internal system error: {0}");
    public static final ErrorCode NO_METHOD_FOUND = new ErrorCode("NO_METHOD_FOUND", "No method found for operation {0}");
    public static final ErrorCode SERVICE_ACCESS_ERROR = new ErrorCode("SERVICE_ACCESS_ERROR", "Service cannot be accessed: {0}");
}
