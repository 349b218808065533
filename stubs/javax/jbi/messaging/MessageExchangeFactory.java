/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.messaging;

import javax.xml.namespace.QName;

public interface MessageExchangeFactory {
    MessageExchange createExchange(QName serviceName, QName operationName) throws MessagingException;
}
