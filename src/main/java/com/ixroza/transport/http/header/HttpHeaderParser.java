package com.ixroza.transport.http.header;

import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.HeaderParser;
import com.ixroza.message.header.impl.BasicHeaderPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses an HTTP header into its comma-separated parts. A Cookie header's parts are its cookies,
 * separated by ';' or ',', each with a "name" parameter; a header holding one HTTP date keeps it as
 * one part.
 */
public class HttpHeaderParser implements HeaderParser {
    /**
     * Lower case, to match the lower-cased name. Their values are kept whole because an HTTP date
     * has a comma after the day name.
     */
    private static final Set<String> DATE_HEADERS = new HashSet<String>(Arrays.asList(
        "date", "expires", "last-modified", "if-modified-since", "if-unmodified-since", "retry-after"));

    public HeaderPart[] parse(String name, String value) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (DATE_HEADERS.contains(lowerName)) {
            return new HeaderPart[] {new BasicHeaderPart(value)};
        }
        // Cookies may be separated by ';' or by ','.
        boolean cookie = lowerName.equals("cookie");
        List<HeaderPart> parts = new ArrayList<HeaderPart>();
        for (String piece : BasicHeaderPart.split(value, cookie ? ";," : ",")) {
            // Empty pieces are dropped: "a,,b" gives two parts, and an empty value gives none.
            if (piece.length() == 0) {
                continue;
            }
            if (cookie) {
                parts.add(cookie(piece));
            } else {
                parts.add(new BasicHeaderPart(piece));
            }
        }
        return parts.toArray(new HeaderPart[parts.size()]);
    }

    /**
     * "a=1" gets the name "a". Text with no '=', or starting with '=', gets no name parameter.
     */
    private static HeaderPart cookie(String text) {
        BasicHeaderPart part = new BasicHeaderPart(text);
        int eq = text.indexOf('=');
        if (eq > 0) {
            part.setParameter("name", text.substring(0, eq).trim());
        }
        return part;
    }
}
