/*
 * Wraps a WSDL service so its HTTP ports can be listed and new ports added, all through the
 * inspector's one definition. Listing uses the impl inspector for name order and then keeps only
 * the ports that carry an shttp:address.
 */
package com.ixroza.wsdl.http;

import com.ixroza.jbi.component.http.HttpBindingConstants;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

/**
 * REST view of a WSDL service.
 */
public class HttpService {

    private final WSDLInspector inspector;
    private final Service service;

    HttpService(WSDLInspector inspector, Service service) {
        this.inspector = inspector;
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    public QName getName() {
        return service.getQName();
    }

    /**
     * Returns the ports that carry an shttp:address, ordered by name.
     */
    public HttpPort[] getPorts() {
        List<HttpPort> result = new ArrayList<HttpPort>();
        // A read-only impl inspector over the same definition sorts the ports by name. Ports
        // without the address element are skipped, so a service with none gives an empty array.
        for (Port port : new com.ixroza.wsdl.impl.WSDLInspector(inspector.getDefinition()).getPorts(service))
            if (WSDLInspector.getElement(port, HttpBindingConstants.PORT_ADDRESS_QNAME) != null)
                result.add(new HttpPort(inspector, port));

        return result.toArray(new HttpPort[result.size()]);
    }

    /**
     * The new port has neither binding nor address. Until HttpPort.setAddress runs, getPorts does
     * not list it.
     */
    public HttpPort addPort(String name) {
        Port port = inspector.getDefinition().createPort();
        port.setName(name);
        service.addPort(port);
        return new HttpPort(inspector, port);
    }
}
