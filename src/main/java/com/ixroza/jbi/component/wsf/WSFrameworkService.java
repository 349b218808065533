package com.ixroza.jbi.component.wsf;

import java.util.Set;

import javax.jbi.messaging.MessageExchange;
import javax.wsdl.Definition;

/**
 * A service deployed on the bus: the bus hands it the exchanges addressed to the services of its
 * definition.
 */
public interface WSFrameworkService {
    /**
     * Adds to the providers already held rather than replacing them.
     */
    void addProviders(Set<Object> providers);

    String getEndpointName();

    Definition getServiceDefinition();

    /** Serves the exchange; a GException or MessagingException leaves it in the ERROR status. */
    void process(MessageExchange exchange);
}
