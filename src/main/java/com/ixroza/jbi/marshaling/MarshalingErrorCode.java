/*
 * Shared error codes: MARSHAL_ERROR for failures writing values to XML, UNMARSHAL_ERROR for
 * failures reading them back.
 */
package com.ixroza.jbi.marshaling;

import com.digev.fw.exception.ErrorCode;

/**
 * Error codes of the message marshallers.
 */
public class MarshalingErrorCode {
    public static final ErrorCode MARSHAL_ERROR = new ErrorCode("MARSHAL_ERROR", "Cannot marshal: {0}");
    public static final ErrorCode UNMARSHAL_ERROR = new ErrorCode("UNMARSHAL_ERROR", "Cannot unmarshal: {0}");
}
