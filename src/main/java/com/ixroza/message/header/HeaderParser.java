package com.ixroza.message.header;

import com.digev.fw.exception.GException;

/**
 * Parses the raw value of a header into its parts.
 */
public interface HeaderParser {
    /**
     * Takes the header name along with its value. A value that cannot be parsed fails with
     * GException.
     */
    HeaderPart[] parse(String name, String value) throws GException;
}
