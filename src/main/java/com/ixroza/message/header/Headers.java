/*
 * Contract for a set of transport headers that can be read by name or all at once, set from text
 * or a Date, added to and cleared.
 */
package com.ixroza.message.header;

import com.digev.fw.exception.GException;

import java.util.Date;

/**
 * Transport headers; names ignore case.
 */
public interface Headers {
    Header getHeader(String name);

    Header[] getHeaders();

    boolean containsHeader(String name);

    void setHeader(String name, String value) throws GException;

    void setHeader(String name, Date value) throws GException;

    void addHeader(String name, String value) throws GException;

    void addHeader(Header header) throws GException;

    void clear();
}
