package com.ixroza.jbi.marshaling.xml.jaxb;

import com.digev.fw.exception.GException;
import com.ixroza.jbi.marshaling.MarshalingErrorCode;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

/**
 * Reads JAXB-bound values from a DOM. A null context binds no class, so every element fails.
 */
public class JAXBUnmarshaller {
    private final JAXBContext context;

    public JAXBUnmarshaller(JAXBContext context) {
        this.context = context;
    }

    /**
     * The value bound to the node; a JAXBElement result gives its value.
     */
    public Object unmarshal(Node node) throws GException {
        if (context == null) {
            throw new GException(MarshalingErrorCode.UNMARSHAL_ERROR, new Object[] {"no JAXB context for " + node.getNodeName()});
        }
        try {
            // A new Unmarshaller on each call, as Unmarshaller instances are not for concurrent
            // use.
            Object result = context.createUnmarshaller().unmarshal(node);
            // Unwrapping means a type without @XmlRootElement comes back as its plain value,
            // mirroring the wrapping in JAXBMarshaller.
            return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
        } catch (JAXBException e) {
            throw new GException(MarshalingErrorCode.UNMARSHAL_ERROR, e);
        }
    }
}
