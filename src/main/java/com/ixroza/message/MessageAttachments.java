package com.ixroza.message;

import com.digev.fw.exception.GException;
import com.ixroza.message.header.Headers;

import javax.activation.DataHandler;

/**
 * The attachments of a message, each with its own headers.
 */
public interface MessageAttachments {
    /**
     * Returns the part it adds, so its content and headers can be reached later.
     */
    MessagePart addAttachment(DataHandler content, Headers headers) throws GException;

    Iterable<MessagePart> iterate();
}
