package com.ixroza.jbi.marshaling.xml.jaxb;

import com.digev.fw.exception.GException;
import com.ixroza.jbi.marshaling.MarshalingErrorCode;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Writes JAXB-bound values into a DOM. A null context binds no class, so every value fails.
 */
public class JAXBMarshaller {
    private final JAXBContext context;

    public JAXBMarshaller(JAXBContext context) {
        this.context = context;
    }

    /**
     * Appends the value's element to the parent node. A value that is not an element of its own
     * (no @XmlRootElement) is written as an element with the given name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void marshal(Object value, QName name, Node parent) throws GException {
        if (context == null) {
            // value must not be null, since its class names the failure.
            throw new GException(MarshalingErrorCode.MARSHAL_ERROR, new Object[] {"no JAXB context for " + value.getClass().getName()});
        }
        try {
            // isElement is true for an @XmlRootElement instance or a JAXBElement, and those keep
            // their own name. Only other values are wrapped under the given name.
            Object element = context.createJAXBIntrospector().isElement(value) ? value : new JAXBElement(name, value.getClass(), value);
            // A new Marshaller on each call, as Marshaller instances are not for concurrent use.
            // The element is appended as a child of parent.
            context.createMarshaller().marshal(element, parent);
        } catch (JAXBException e) {
            throw new GException(MarshalingErrorCode.MARSHAL_ERROR, e);
        }
    }
}
