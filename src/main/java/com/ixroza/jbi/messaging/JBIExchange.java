package com.ixroza.jbi.messaging;

import com.ixroza.message.Exchange;
import com.ixroza.message.Message;

import javax.jbi.messaging.MessageExchange;

/**
 * The framework's view of a JBI message exchange.
 */
public class JBIExchange implements Exchange {
    private final MessageExchange exchange;

    public JBIExchange(MessageExchange exchange) {
        this.exchange = exchange;
    }

    /** The content of the exchange's "in" message. */
    public Message getInMessage() {
        // Looks the message up on each call; nothing is cached here.
        return exchange.getNamedMessage("in").getMessageContent();
    }
}
