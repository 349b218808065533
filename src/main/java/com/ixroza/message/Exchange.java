package com.ixroza.message;

import com.digev.fw.exception.GException;

/**
 * A message exchange as the framework sees it.
 */
public interface Exchange {
    /**
     * Throws GException when the in message cannot be obtained.
     */
    Message getInMessage() throws GException;
}
