/* Stands in for the service bus (host): an endpoint reference, a service name and an endpoint name. */
package com.ixroza.bus.stub;

import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

/**
 * A plain service endpoint.
 */
public class BusEndpoint implements ServiceEndpoint {
    private final QName service;
    private final String name;

    public BusEndpoint(QName service, String name) {
        this.service = service;
        this.name = name;
    }

    public QName getServiceName() {
        return service;
    }

    public String getEndpointName() {
        return name;
    }
}
