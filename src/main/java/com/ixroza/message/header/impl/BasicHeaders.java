/*
 * Keeps headers in one ordered list and finds them by a case-insensitive linear scan in indexOf,
 * which every lookup and change goes through. setHeader replaces the first match in place and
 * drops any later ones of that name. addHeader either appends or rewrites the first match with the
 * new value joined on. Each stored BasicHeader is built with the parser given at construction, by
 * default an HttpHeaderParser.
 */
package com.ixroza.message.header.impl;

import com.ixroza.message.header.Header;
import com.ixroza.message.header.HeaderParser;
import com.ixroza.message.header.Headers;
import com.ixroza.transport.http.header.HttpHeaderParser;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Headers in insertion order, names ignoring case. A value added to an existing header is joined
 * to it with a comma, except for Set-Cookie, whose values stay separate headers.
 */
public class BasicHeaders implements Headers {
    /**
     * Formats in UTC with English day and month names, so a Date at epoch zero prints as "Thu, 01
     * Jan 1970 00:00:00 GMT".
     */
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final List<Header> headers = new ArrayList<Header>();
    private final HeaderParser parser;

    public BasicHeaders() {
        this(new HttpHeaderParser());
    }

    public BasicHeaders(HeaderParser parser) {
        this.parser = parser;
    }

    public Header getHeader(String name) {
        // Only the first header of a name is returned, so for repeated Set-Cookie headers the
        // later ones are reached only through getHeaders.
        int index = indexOf(name);
        return index < 0 ? null : headers.get(index);
    }

    public Header[] getHeaders() {
        return headers.toArray(new Header[headers.size()]);
    }

    public boolean containsHeader(String name) {
        return indexOf(name) >= 0;
    }

    public void setHeader(String name, String value) {
        Header header = new BasicHeader(name, value, parser);
        int index = indexOf(name);
        if (index < 0) {
            headers.add(header);
            return;
        }
        // The new header takes the first match's position, and later duplicates are removed
        // through the iterator so the list does not shift under it; for example [A, b, C, B] with
        // setHeader("b", x) becomes [A, b:x, C].
        headers.set(index, header);
        for (Iterator<Header> it = headers.listIterator(index + 1); it.hasNext();) {
            if (it.next().getName().equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    public void setHeader(String name, Date value) {
        setHeader(name, HTTP_DATE.format(value.toInstant()));
    }

    public void addHeader(String name, String value) {
        int index = indexOf(name);
        // Set-Cookie is appended even when one exists, since joining cookies with commas would
        // merge them into one header.
        if (index < 0 || name.equalsIgnoreCase("Set-Cookie")) {
            headers.add(new BasicHeader(name, value, parser));
        } else {
            Header old = headers.get(index);
            // The stored name keeps its first casing: "Accept: a" followed by addHeader("accept",
            // "b") gives "Accept: a, b".
            headers.set(index, new BasicHeader(old.getName(), old.getValue() + ", " + value, parser));
        }
    }

    public void addHeader(Header header) {
        addHeader(header.getName(), header.getValue());
    }

    public void clear() {
        headers.clear();
    }

    /**
     * Returns the first matching index or -1, in time linear in the number of headers.
     */
    private int indexOf(String name) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
