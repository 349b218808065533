/* Stand-in for the service bus's JBI API (javax.jbi as the bus defines it): only the members this project calls. */
package javax.jbi.messaging;

import com.ixroza.message.Message;

import java.util.Set;

import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

public interface MessageExchange {
    String getExchangeId();

    QName getService();

    QName getInterfaceName();

    void setInterfaceName(QName interfaceName);

    QName getOperation();

    ServiceEndpoint getEndpoint();

    void setEndpoint(ServiceEndpoint endpoint);

    ExchangeStatus getStatus();

    void setStatus(ExchangeStatus status) throws MessagingException;

    Exception getError();

    void setError(Exception error);

    Object getProperty(String name);

    void setProperty(String name, Object value);

    Set getPropertyNames();

    NormalizedMessage getMessage(String name);

    ExchangeMessage getNamedMessage(String name);

    void setMessage(NormalizedMessage msg, String name) throws MessagingException;

    NormalizedMessage createMessage() throws MessagingException;

    NormalizedMessage createFault() throws MessagingException;

    ExchangeMessage createNormalizedMessage() throws MessagingException;

    ExchangeMessage createNormalizedMessage(Message content) throws MessagingException;
}
