package com.ixroza.jbi.marshaling.wsdl.impl;

import com.digev.fw.exception.GException;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageUnmarshaller;
import com.ixroza.jbi.marshaling.wsdl.jaxrpc.JAXRPCUnmarshaller;
import com.ixroza.message.Message;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;

/**
 * Unmarshals a normalized message, whose parts are DOM elements, into a WSDL message of Java values
 * in the same order and with the same names, read by the nested JAX-RPC unmarshaller.
 */
public class WSDLMessageUnmarshallerImpl implements WSDLMessageUnmarshaller {
    private final JAXRPCUnmarshaller nested;

    public WSDLMessageUnmarshallerImpl(JAXRPCUnmarshaller nested) {
        this.nested = nested;
    }

    public WSDLMessage unmarshal(Message in) throws GException {
        WSDLMessage result = new WSDLMessage();
        // Parts are read in the order of the message's part map; SimpleMessage keeps insertion
        // order.
        for (Map.Entry<String, Object> part : in.getParts().entrySet()) {
            // Every part must be a DOMSource over an Element; any other value fails with
            // ClassCastException rather than GException.
            Element element = (Element) ((DOMSource) part.getValue()).getNode();
            // The map key is a bare local name, so every QName here has an empty namespace.
            result.addPart(new QName(part.getKey()), nested.unmarshal(element));
        }
        return result;
    }
}
