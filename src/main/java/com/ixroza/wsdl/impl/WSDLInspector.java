package com.ixroza.wsdl.impl;

import java.util.Arrays;
import java.util.Comparator;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;

/**
 * Lists the services of a WSDL definition and their ports.
 */
public class WSDLInspector {

    private final Definition wsdl;

    public WSDLInspector(Definition wsdl) {
        this.wsdl = wsdl;
    }

    public Service[] getServices() {
        // Services come in the order of the services map, with no sorting.
        return (Service[])wsdl.getServices().values().toArray(new Service[0]);
    }

    /**
     * Returns the ports of the service ordered by name, so a "_http" port comes before its
     * "_https" twin.
     */
    public Port[] getPorts(Service service) {
        Port[] ports = (Port[])service.getPorts().values().toArray(new Port[0]);
        // Sorts by name, so a port with a null name throws here. Items_rest_port_http comes before
        // Items_rest_port_https because it is a prefix of it.
        Arrays.sort(ports, Comparator.comparing(Port::getName));
        return ports;
    }
}
