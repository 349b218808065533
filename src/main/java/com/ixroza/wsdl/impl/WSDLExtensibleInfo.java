package com.ixroza.wsdl.impl;

import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * Finds the extensibility elements of a WSDL element by their element type.
 */
public class WSDLExtensibleInfo {

    private final ElementExtensible element;

    public WSDLExtensibleInfo(ElementExtensible element) {
        this.element = element;
    }

    /**
     * Returns the first extensibility element of the given type, or null.
     */
    public ExtensibilityElement getElement(QName type) {
        // Scans in list order and the first match wins, so a later duplicate is never returned.
        for (Object extension : element.getExtensibilityElements())
            if (type.equals(((ExtensibilityElement)extension).getElementType()))
                return (ExtensibilityElement)extension;

        // Null when no element has the type, including when the list is empty.
        return null;
    }
}
