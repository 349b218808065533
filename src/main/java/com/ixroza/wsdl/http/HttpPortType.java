package com.ixroza.wsdl.http;

import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

/**
 * REST view of a WSDL port type.
 */
public class HttpPortType {

    private final WSDLInspector inspector;
    private final PortType portType;

    HttpPortType(WSDLInspector inspector, PortType portType) {
        this.inspector = inspector;
        this.portType = portType;
    }

    public QName getName() {
        return portType.getQName();
    }

    /**
     * Returns the named operation, added when the port type does not hold it yet.
     */
    public HttpPortTypeOperation addOperation(String name) {
        // Matches by operation name alone, whatever the input and output names are.
        Operation operation = portType.getOperation(name, null, null);
        if (operation == null) {
            operation = inspector.getDefinition().createOperation();
            operation.setName(name);
            // Marks the operation as defined in this document rather than only referenced.
            operation.setUndefined(false);
            portType.addOperation(operation);
        }

        return new HttpPortTypeOperation(inspector, operation);
    }
}
