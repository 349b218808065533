/* Stands in for the service bus (host): an endpoint reference, by its endpoint name. */
package com.ixroza.bus.stub;

import javax.jbi.servicedesc.ServiceEndpoint;

/**
 * A plain service endpoint.
 */
public class BusEndpoint implements ServiceEndpoint {
    private final String name;

    public BusEndpoint(String name) {
        this.name = name;
    }

    public String getEndpointName() {
        return name;
    }
}
