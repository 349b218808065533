/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.messaging;

public interface DeliveryChannel {
    MessageExchangeFactory createExchangeFactory();

    /** Sends the exchange and returns when the provider has answered it. */
    boolean sendSync(MessageExchange exchange) throws MessagingException;
}
