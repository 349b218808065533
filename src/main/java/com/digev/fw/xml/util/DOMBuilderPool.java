package com.digev.fw.xml.util;

import com.digev.fw.exception.GException;

import javax.xml.parsers.DocumentBuilder;

/**
 * Pool of DOM document builders: a builder taken with getBuilder goes back with returnBuilder.
 */
public interface DOMBuilderPool {
    DocumentBuilder getBuilder() throws GException;

    /**
     * A returned builder may go to another caller at once, so the caller must not use it
     * afterwards.
     */
    void returnBuilder(DocumentBuilder builder);
}
