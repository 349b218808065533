package com.ixroza.transport.header;

import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.HeaderParser;
import com.ixroza.message.header.impl.BasicHeaderPart;

/**
 * Parses a Content-Type header as one part: the media type, with its parameters (charset,
 * boundary...).
 */
public class ContentTypeParser implements HeaderParser {
    /**
     * Not split on commas: the value is a single media type.
     */
    public HeaderPart[] parse(String name, String value) {
        return new HeaderPart[] {new BasicHeaderPart(value)};
    }
}
