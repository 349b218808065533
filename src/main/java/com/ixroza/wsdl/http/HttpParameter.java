package com.ixroza.wsdl.http;

import javax.wsdl.extensions.UnknownExtensibilityElement;

/**
 * An shttp:parameter of a binding operation: how a message part travels over HTTP. Its type is
 * query, header, form, path, cookie or entity.
 */
public class HttpParameter {

    private final UnknownExtensibilityElement element;

    HttpParameter(UnknownExtensibilityElement element) {
        this.element = element;
    }

    public String getType() {
        // Reads the attribute with no namespace, unlike the port address, which HttpPort reads by
        // namespace.
        return element.getElement().getAttribute("type");
    }

    public String getName() {
        return element.getElement().getAttribute("name");
    }

    public UnknownExtensibilityElement getElement() {
        return element;
    }
}
