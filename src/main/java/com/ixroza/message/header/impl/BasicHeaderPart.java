/*
 * Parses one header value part on construction: split cuts it at unquoted semicolons, the first
 * piece is the value and each later piece becomes a parameter stored under its lower-cased name.
 * For example, text/xml; Charset="utf-8" gives value text/xml and parameter charset = utf-8.
 */
package com.ixroza.message.header.impl;

import com.ixroza.message.header.HeaderPart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One part of a header value: the text before its first ';' and the name=value parameters after
 * it, with quoted values unquoted and names compared ignoring case.
 */
public class BasicHeaderPart implements HeaderPart {
    private final String text;
    private final String value;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public BasicHeaderPart(String text) {
        this.text = text.trim();
        List<String> pieces = split(this.text, ";");
        // split always returns at least one piece, so an empty text gives an empty value rather
        // than failing.
        value = pieces.get(0);
        for (String piece : pieces.subList(1, pieces.size())) {
            int eq = piece.indexOf('=');
            if (eq < 0) {
                // A bare flag such as ; secure is kept with an empty value.
                setParameter(piece, "");
            } else if (eq > 0) {
                setParameter(piece.substring(0, eq).trim(), unquote(piece.substring(eq + 1).trim()));
            }
        }
    }

    public String getValue() {
        return value;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    public void setParameter(String name, String value) {
        // Lower-casing on store and lookup makes names case-insensitive; a repeated name keeps its
        // last value.
        parameters.put(name.toLowerCase(Locale.ROOT), value);
    }

    public String toString() {
        return text;
    }

    /**
     * Splits text on any of the separator characters found outside double quotes; each piece is
     * trimmed, empty pieces are kept.
     */
    public static List<String> split(String text, String separators) {
        List<String> pieces = new ArrayList<String>();
        StringBuilder piece = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!quoted && separators.indexOf(c) >= 0) {
                pieces.add(piece.toString().trim());
                piece.setLength(0);
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && quoted && i + 1 < text.length()) {
                piece.append(c);
                c = text.charAt(++i);
            }
            piece.append(c);
        }
        // The text after the last separator is always added, so x; yields x and an empty piece.
        pieces.add(piece.toString().trim());
        return pieces;
    }

    private static String unquote(String value) {
        if (value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
            return value;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            // A backslash right before the closing quote has nothing to escape and is kept.
            if (c == '\\' && i + 1 < value.length() - 1) {
                c = value.charAt(++i);
            }
            result.append(c);
        }
        return result.toString();
    }
}
