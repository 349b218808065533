package com.ixroza.jbi.component.http;

import com.ixroza.wsdl.http.HttpPort;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.WSDLInspector;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

/**
 * A REST endpoint: the port of a service, found by their names in a definition.
 */
public class HttpEndpoint {
    private HttpPort port;

    public HttpEndpoint(QName service, String endpointName, Definition wsdl) {
        // The loops do not stop at a match, so if names repeat, the last matching port wins.
        for (HttpService candidate : new WSDLInspector(wsdl).getServices()) {
            // Service names compare as QNames (namespace and local part), while port names compare
            // as plain strings.
            if (candidate.getName().equals(service)) {
                for (HttpPort candidatePort : candidate.getPorts()) {
                    if (candidatePort.getName().equals(endpointName)) {
                        port = candidatePort;
                    }
                }
            }
        }
    }

    /** The port, or null when the definition has no such service or port. */
    public HttpPort getPort() {
        return port;
    }
}
