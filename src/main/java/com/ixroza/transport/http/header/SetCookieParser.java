package com.ixroza.transport.http.header;

import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.HeaderParser;
import com.ixroza.message.header.impl.BasicHeaderPart;

/**
 * Parses a Set-Cookie header as one part: the cookie's name=value, then its attributes as
 * parameters. Commas are not separators, since an Expires date holds one.
 */
public class SetCookieParser implements HeaderParser {
    /**
     * One part even when the value holds commas, such as an Expires attribute.
     */
    public HeaderPart[] parse(String name, String value) {
        return new HeaderPart[] {new BasicHeaderPart(value)};
    }
}
