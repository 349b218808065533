/*
 * Turns one part element back into a Java value, the reverse of JAXRPCMarshaller. unmarshal checks
 * xsi:nil first, then resolves the xsi:type prefix; only a type in the XML Schema namespace is
 * parsed here from the element's text, and every other element goes to the JAXB unmarshaller,
 * which must be set first.
 */
package com.ixroza.jbi.marshaling.wsdl.jaxrpc;

import com.digev.fw.exception.GException;
import com.ixroza.jbi.marshaling.MarshalingErrorCode;
import com.ixroza.jbi.marshaling.xml.jaxb.JAXBUnmarshaller;

import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Reads WSDL message parts the JAX-RPC way: an element whose xsi:type is an xsd type gives the
 * simple value of its text, xsi:nil gives null, and any other element goes to the nested JAXB
 * unmarshaller.
 */
public class JAXRPCUnmarshaller {
    private final DatatypeFactory datatypes;
    private JAXBUnmarshaller nested;

    public JAXRPCUnmarshaller() throws GException {
        try {
            // One factory is built per instance and reused for every date and time value.
            datatypes = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new GException(MarshalingErrorCode.UNMARSHAL_ERROR, e);
        }
    }

    public Object unmarshal(Element element) throws GException {
        String nil = element.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil");
        // xsd:boolean allows both true and 1 as true.
        if (nil.equals("true") || nil.equals("1")) {
            return null;
        }
        String type = element.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
        int colon = type.indexOf(':');
        String prefix = colon < 0 ? null : type.substring(0, colon);
        // Without a colon the prefix is null and the default namespace is looked up. So xsd:int
        // with xmlns:xsd declared is parsed here, while tns:Order, or no xsi:type at all, goes to
        // JAXB.
        if (type.isEmpty() || !XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(element.lookupNamespaceURI(prefix))) {
            return nested.unmarshal(element);
        }
        try {
            return parse(type.substring(colon + 1), element);
        } catch (IllegalArgumentException e) {
            throw new GException(MarshalingErrorCode.UNMARSHAL_ERROR, e);
        }
    }

    private Object parse(String type, Element element) throws GException {
        String text = element.getTextContent();
        switch (type) {
            case "string":
                return text;
            case "int":
                return DatatypeConverter.parseInt(text);
            case "long":
                return DatatypeConverter.parseLong(text);
            case "short":
                return DatatypeConverter.parseShort(text);
            case "byte":
                return DatatypeConverter.parseByte(text);
            case "boolean":
                return DatatypeConverter.parseBoolean(text);
            case "double":
                return DatatypeConverter.parseDouble(text);
            case "float":
                return DatatypeConverter.parseFloat(text);
            case "decimal":
                return DatatypeConverter.parseDecimal(text);
            case "integer":
                return DatatypeConverter.parseInteger(text);
            case "dateTime":
            case "date":
            case "time":
                // date and time also give an XMLGregorianCalendar, so a Date or Calendar written
                // by the marshaller comes back as one, not as its original class.
                return datatypes.newXMLGregorianCalendar(text.trim());
            case "base64Binary":
                return DatatypeConverter.parseBase64Binary(text);
            case "QName":
                String name = text.trim();
                int colon = name.indexOf(':');
                String prefix = colon < 0 ? null : name.substring(0, colon);
                // An unprefixed name takes the default namespace, and a prefix bound to nothing
                // gives the empty one.
                String ns = element.lookupNamespaceURI(prefix);
                return new QName(ns == null ? "" : ns, name.substring(colon + 1));
            default:
                // Any other xsd type, such as anyURI, is rejected rather than passed to JAXB.
                throw new GException(MarshalingErrorCode.UNMARSHAL_ERROR, new Object[] {"unsupported type xsd:" + type});
        }
    }

    public void setNestedUnmarshaller(JAXBUnmarshaller nested) {
        this.nested = nested;
    }
}
