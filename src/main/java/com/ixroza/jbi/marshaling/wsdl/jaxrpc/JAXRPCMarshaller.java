/*
 * Turns one WSDL part into a DOM element in a fresh document taken from the builder pool. marshal
 * picks the element's name and namespace, then asks xsdType whether the value is simple. A simple
 * value gets xsi:type and text from print, null gets xsi:nil, and anything else goes to the JAXB
 * marshaller. The pool, JAXB marshaller and definition come in through the setters and must all be
 * set before marshal is called.
 */
package com.ixroza.jbi.marshaling.wsdl.jaxrpc;

import com.digev.fw.exception.GException;
import com.digev.fw.xml.util.DOMBuilderPool;
import com.ixroza.jbi.marshaling.xml.jaxb.JAXBMarshaller;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes WSDL message parts as elements the JAX-RPC way: a simple value as an element named after
 * its part, carrying its xsi:type and its text; any other value through the nested JAXB marshaller.
 */
public class JAXRPCMarshaller {
    /** The name of an unnamed part. */
    public static final String RETURN_PART = "return";

    /**
     * Keyed by exact class, so only these classes count as simple; a subclass, for example of
     * BigDecimal, finds no entry and goes to JAXB.
     */
    private static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();

    static {
        TYPES.put(String.class, "string");
        TYPES.put(Integer.class, "int");
        TYPES.put(Long.class, "long");
        TYPES.put(Short.class, "short");
        TYPES.put(Byte.class, "byte");
        TYPES.put(Boolean.class, "boolean");
        TYPES.put(Double.class, "double");
        TYPES.put(Float.class, "float");
        TYPES.put(BigDecimal.class, "decimal");
        TYPES.put(BigInteger.class, "integer");
        TYPES.put(byte[].class, "base64Binary");
        TYPES.put(QName.class, "QName");
    }

    private DOMBuilderPool builders;
    private JAXBMarshaller nested;
    private Definition wsdl;

    /**
     * Writes the part as the element of a new document. A name without a namespace takes the
     * definition's target namespace; an unnamed part is called "return".
     */
    public Element marshal(QName partName, Object value) throws GException {
        String local = partName == null ? RETURN_PART : partName.getLocalPart();
        // A null name or one with an empty namespace URI falls back to the target namespace: a
        // part named {}total becomes element total in that namespace.
        String ns = partName == null || partName.getNamespaceURI().isEmpty() ? wsdl.getTargetNamespace() : partName.getNamespaceURI();
        Document doc = newDocument();
        String type = value == null ? null : xsdType(value);
        if (value != null && type == null) {
            nested.marshal(value, new QName(ns, local), doc);
            // JAXB appended its element as the document's root, so that root is the part.
            return doc.getDocumentElement();
        }

        Element element = doc.createElementNS(ns, local);
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
        if (value == null) {
            element.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:nil", "true");
        } else {
            // The unmarshaller resolves the xsi:type prefix with lookupNamespaceURI, so xsd must
            // be declared on the element itself.
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);
            element.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:type", "xsd:" + type);
            // print may add an xmlns:ns declaration for a QName value, which is why it gets the
            // element.
            element.setTextContent(print(value, element));
        }
        doc.appendChild(element);
        return element;
    }

    /** The xsd type name of a simple value, null for a JAXB-bound one. */
    private static String xsdType(Object value) {
        if (value instanceof XMLGregorianCalendar) {
            // Takes the calendar's own schema type, so a value holding only year, month and day is
            // written as xsd:date.
            return ((XMLGregorianCalendar) value).getXMLSchemaType().getLocalPart();
        }
        if (value instanceof Calendar || value instanceof Date) {
            return "dateTime";
        }
        return TYPES.get(value.getClass());
    }

    private static String print(Object value, Element element) {
        if (value instanceof XMLGregorianCalendar) {
            return ((XMLGregorianCalendar) value).toXMLFormat();
        }
        if (value instanceof Date) {
            // A Date carries no zone, so it is placed in the default time zone and printed with
            // that zone's offset.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            value = calendar;
        }
        if (value instanceof Calendar) {
            return DatatypeConverter.printDateTime((Calendar) value);
        }
        if (value instanceof byte[]) {
            return DatatypeConverter.printBase64Binary((byte[]) value);
        }
        if (value instanceof Double) {
            // printDouble writes infinities and NaN in the xsd forms INF, -INF and NaN rather than
            // Java's Infinity.
            return DatatypeConverter.printDouble((Double) value);
        }
        if (value instanceof Float) {
            return DatatypeConverter.printFloat((Float) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, which xsd:decimal does not allow: 1E+3 is
            // written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof QName) {
            QName name = (QName) value;
            if (name.getNamespaceURI().isEmpty()) {
                return name.getLocalPart();
            }
            // A namespaced QName is written under the fixed prefix ns declared on this element, so
            // {urn:a}b becomes ns:b with xmlns:ns=urn:a.
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ns", name.getNamespaceURI());
            return "ns:" + name.getLocalPart();
        }
        // What is left are String, the integer types and Boolean, whose toString is already their
        // xsd form, such as 42 or true.
        return value.toString();
    }

    private Document newDocument() throws GException {
        DocumentBuilder builder = builders.getBuilder();
        try {
            return builder.newDocument();
        } finally {
            // The builder goes back to the pool even when newDocument throws.
            builders.returnBuilder(builder);
        }
    }

    public void setDocumentBuilderPool(DOMBuilderPool pool) {
        builders = pool;
    }

    public void setNestedMarshaller(JAXBMarshaller nested) {
        this.nested = nested;
    }

    public void setWSDLDefinition(Definition wsdl) {
        this.wsdl = wsdl;
    }
}
