package com.ixroza.wsdl.http;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

/**
 * REST view of a WSDL binding: its port type and operations.
 */
public class HttpBinding {

    private final WSDLInspector inspector;
    private final Binding binding;

    HttpBinding(WSDLInspector inspector, Binding binding) {
        this.inspector = inspector;
        this.binding = binding;
    }

    public Binding getBinding() {
        return binding;
    }

    /**
     * Returns the binding's port type, or null.
     */
    public HttpPortType getPortType() {
        // A new wrapper on every call; null when the binding has no port type.
        return binding.getPortType() == null ? null : new HttpPortType(inspector, binding.getPortType());
    }

    /**
     * Sets the binding's port type to the named one, created when the definition does not hold it.
     */
    public HttpPortType addPortType(QName name) {
        // A port type already in the definition under that name is reused, along with its
        // operations.
        Definition wsdl = inspector.getDefinition();
        PortType portType = wsdl.getPortType(name);
        if (portType == null) {
            portType = wsdl.createPortType();
            portType.setQName(name);
            // Marks it as defined in this definition, not just referenced.
            portType.setUndefined(false);
            wsdl.addPortType(portType);
        }

        binding.setPortType(portType);
        return new HttpPortType(inspector, portType);
    }

    /**
     * Returns the named operation, or null.
     */
    public HttpOperation getOperation(String name) {
        // Names are compared exactly, with case. The first match wins.
        for (Object operation : binding.getBindingOperations())
            if (name.equals(((BindingOperation)operation).getName()))
                return new HttpOperation(inspector, (BindingOperation)operation);

        return null;
    }

    /**
     * Adds an operation, bound to the port type operation of the same name.
     */
    public HttpOperation addOperation(String name) {
        // No check for an existing name, so adding a name twice gives two binding operations.
        BindingOperation operation = inspector.getDefinition().createBindingOperation();
        operation.setName(name);
        // Without a port type the operation stays unbound, and getInput and getParameterParts need
        // that link.
        if (binding.getPortType() != null)
            operation.setOperation(getPortType().addOperation(name).getOperation());

        binding.addBindingOperation(operation);
        return new HttpOperation(inspector, operation);
    }
}
