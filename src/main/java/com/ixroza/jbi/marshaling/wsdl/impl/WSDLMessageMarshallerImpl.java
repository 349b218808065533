package com.ixroza.jbi.marshaling.wsdl.impl;

import com.digev.fw.exception.GException;
import com.digev.fw.xml.util.DOMBuilderPool;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageMarshaller;
import com.ixroza.jbi.marshaling.wsdl.jaxrpc.JAXRPCMarshaller;
import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessage;

import javax.xml.transform.dom.DOMSource;

/**
 * Marshals a WSDL message into a normalized message: each part becomes a DOM element written by the
 * nested JAX-RPC marshaller, added under the part's local name ("return" when unnamed).
 */
public class WSDLMessageMarshallerImpl implements WSDLMessageMarshaller {
    private final JAXRPCMarshaller nested;

    public WSDLMessageMarshallerImpl(JAXRPCMarshaller nested) {
        this.nested = nested;
    }

    public Message marshal(WSDLMessage message) throws GException {
        // An empty WSDL message gives a message with no parts, which reports itself as not
        // normalized.
        SimpleMessage result = new SimpleMessage();
        for (WSDLMessage.NamedPart part : message.getNamedParts()) {
            // Only the local name keys the part, so parts that differ only by namespace, or two
            // unnamed parts, replace one another.
            String name = part.getPartName() == null ? JAXRPCMarshaller.RETURN_PART : part.getPartName().getLocalPart();
            // The full QName goes to the nested marshaller, which fills an empty namespace from
            // the WSDL target namespace.
            result.addPart(name, new DOMSource(nested.marshal(part.getPartName(), part.getPart())));
        }
        return result;
    }

    /** The pool the nested marshaller takes its documents from. */
    public void setDocumentBuilderPool(DOMBuilderPool pool) {
        nested.setDocumentBuilderPool(pool);
    }
}
