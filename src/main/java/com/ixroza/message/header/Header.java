package com.ixroza.message.header;

import com.digev.fw.exception.GException;

/**
 * One transport header: its name, its raw value and the parts that value parses into.
 */
public interface Header {
    String getName();

    String getValue();

    /**
     * Throws GException when the raw value cannot be parsed.
     */
    HeaderPart[] getParts() throws GException;
}
