/*
 * Holds a header's name and raw value unchanged and leaves splitting the value to a pluggable
 * parser.
 */
package com.ixroza.message.header.impl;

import com.digev.fw.exception.GException;
import com.ixroza.message.header.Header;
import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.HeaderParser;
import com.ixroza.transport.http.header.HttpHeaderParser;

/**
 * A header holding its name and raw value; its parts come from its parser.
 */
public class BasicHeader implements Header {
    private final String name;
    private final String value;
    private final HeaderParser parser;

    /**
     * Without a parser given, values are split by an HttpHeaderParser.
     */
    public BasicHeader(String name, String value) {
        this(name, value, new HttpHeaderParser());
    }

    public BasicHeader(String name, String value, HeaderParser parser) {
        this.name = name;
        this.value = value;
        this.parser = parser;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public HeaderPart[] getParts() throws GException {
        // Parses again on every call; the parts are not cached.
        return parser.parse(name, value);
    }

    public String toString() {
        // Renders the usual name and value line, for example Content-Type: text/xml.
        return name + ": " + value;
    }
}
