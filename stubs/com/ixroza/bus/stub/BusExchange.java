/* Stands in for the service bus (host): its message exchange. */
package com.ixroza.bus.stub;

import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

/**
 * An exchange addressed to a service and operation, with named messages ("in", "out", "fault"),
 * properties, a status and an error.
 */
public class BusExchange implements MessageExchange {
    private final String id = UUID.randomUUID().toString();
    private final QName service;
    private QName interfaceName;
    private final QName operation;
    private ServiceEndpoint endpoint;
    private ExchangeStatus status = ExchangeStatus.ACTIVE;
    private Exception error;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Map<String, ExchangeMessage> messages = new HashMap<String, ExchangeMessage>();

    public BusExchange(QName service, QName operation) {
        this.service = service;
        this.operation = operation;
    }

    public String getExchangeId() {
        return id;
    }

    public QName getService() {
        return service;
    }

    public QName getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(QName interfaceName) {
        this.interfaceName = interfaceName;
    }

    public QName getOperation() {
        return operation;
    }

    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public ExchangeStatus getStatus() {
        return status;
    }

    public void setStatus(ExchangeStatus status) {
        this.status = status;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Set getPropertyNames() {
        return properties.keySet();
    }

    public NormalizedMessage getMessage(String name) {
        return messages.get(name);
    }

    public ExchangeMessage getNamedMessage(String name) {
        return messages.get(name);
    }

    public void setMessage(NormalizedMessage msg, String name) {
        messages.put(name, (ExchangeMessage)msg);
    }

    public NormalizedMessage createMessage() {
        return createNormalizedMessage();
    }

    public NormalizedMessage createFault() {
        return createNormalizedMessage();
    }

    public ExchangeMessage createNormalizedMessage() {
        return new BusMessage(new SimpleMessage());
    }

    public ExchangeMessage createNormalizedMessage(Message content) {
        return new BusMessage(content);
    }
}
