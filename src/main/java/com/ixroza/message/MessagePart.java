package com.ixroza.message;

import com.ixroza.message.header.Headers;

import javax.activation.DataHandler;

/**
 * One attachment: its content and its headers (a Content-ID among them).
 */
public interface MessagePart {
    DataHandler getContent();

    /**
     * The headers of this part only, not of the message that holds it.
     */
    Headers getHeaders();
}
