/*
 * Contract for creating empty Headers; creation may fail with GException.
 */
package com.ixroza.message.header;

import com.digev.fw.exception.GException;

/**
 * Creates empty Headers.
 */
public interface HeadersFactory {
    Headers createHeaders() throws GException;
}
