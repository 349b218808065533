package com.ixroza.wsdl.http;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * View of a WSDL message that adds its parts.
 */
public class HttpWSDLMessage {

    private final WSDLInspector inspector;
    private final Message message;

    HttpWSDLMessage(WSDLInspector inspector, Message message) {
        this.inspector = inspector;
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Adds a part of the given schema type.
     */
    public void addTypePart(String name, QName type) {
        Part part = inspector.getDefinition().createPart();
        part.setName(name);
        // Sets the type only. Element parts use addElementPart instead.
        part.setTypeName(type);
        message.addPart(part);
    }

    /**
     * Adds a part holding the given schema element.
     */
    public void addElementPart(String name, QName element) {
        Part part = inspector.getDefinition().createPart();
        part.setName(name);
        part.setElementName(element);
        message.addPart(part);
    }

    /**
     * Adds a part holding the given schema element, named after the element.
     */
    public void addElementPart(QName element) {
        // Names the part after the element's local name. For example, {urn:com.ixroza.example}item
        // gives a part named item.
        addElementPart(element.getLocalPart(), element);
    }
}
