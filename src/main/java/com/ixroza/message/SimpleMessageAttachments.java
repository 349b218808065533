/*
 * Keeps attachments in a list in the order added; each addition wraps its content and headers in
 * an immutable private part and returns that part.
 */
package com.ixroza.message;

import com.ixroza.message.header.Headers;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

/**
 * Plain attachments: the parts in the order they were added.
 */
public class SimpleMessageAttachments implements MessageAttachments {
    private final List<MessagePart> parts = new ArrayList<MessagePart>();

    public MessagePart addAttachment(DataHandler content, Headers headers) {
        MessagePart part = new SimpleMessagePart(content, headers);
        parts.add(part);
        return part;
    }

    public Iterable<MessagePart> iterate() {
        // Returns the backing list itself, not a copy.
        return parts;
    }

    /**
     * Holds the content and headers exactly as given; nothing is checked or copied.
     */
    private static class SimpleMessagePart implements MessagePart {
        private final DataHandler content;
        private final Headers headers;

        SimpleMessagePart(DataHandler content, Headers headers) {
            this.content = content;
            this.headers = headers;
        }

        public DataHandler getContent() {
            return content;
        }

        public Headers getHeaders() {
            return headers;
        }
    }
}
