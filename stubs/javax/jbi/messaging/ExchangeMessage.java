/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.messaging;

import com.ixroza.message.Message;

/**
 * A normalized message over the bus's own message content; its properties are those of the content.
 */
public interface ExchangeMessage extends NormalizedMessage {
    Message getMessageContent();

    void setMessageContent(Message content);

    boolean isNormalized();

    /** Splits a raw body into named parts. */
    void normalize() throws MessagingException;
}
