/*
 * Dispatches parsing by header name: a map keyed by lower-cased names picks a registered parser,
 * and any name without one falls back to the default parser. Parsers must be registered with
 * addParser before the parse calls that need them, and registering a name again in any case
 * replaces the earlier parser.
 */
package com.ixroza.message.header.impl;

import com.digev.fw.exception.GException;
import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.HeaderParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses each header with the parser added for its name (ignoring case), else with the default one.
 */
public class CompositeHeaderParser implements HeaderParser {
    private final HeaderParser defaultParser;
    private final Map<String, HeaderParser> parsers = new HashMap<String, HeaderParser>();

    public CompositeHeaderParser(HeaderParser defaultParser) {
        this.defaultParser = defaultParser;
    }

    public void addParser(String headerName, HeaderParser parser) {
        // Locale.ROOT keeps the key independent of the default locale, so "Content-Type" and
        // "CONTENT-TYPE" share one entry.
        parsers.put(headerName.toLowerCase(Locale.ROOT), parser);
    }

    public HeaderPart[] parse(String name, String value) throws GException {
        HeaderParser parser = parsers.get(name.toLowerCase(Locale.ROOT));
        // Whatever the chosen parser throws propagates unchanged.
        return (parser != null ? parser : defaultParser).parse(name, value);
    }
}
