package com.ixroza.message.header;

/**
 * One part of a header value: the text before its first ';', and the name=value parameters after
 * it. toString() gives the part's own text.
 */
public interface HeaderPart {
    String getValue();

    /**
     * In BasicHeaderPart, names ignore case and an absent parameter gives null.
     */
    String getParameter(String name);
}
