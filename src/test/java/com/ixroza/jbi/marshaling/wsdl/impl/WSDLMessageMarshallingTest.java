/*
 * Checks conversion in both directions between bus messages whose parts are DOM elements and
 * WSDLMessage objects holding Java values. request builds the input the way the bus would, one
 * DOMSource part per child of a wrapper that declares the xsi and xsd prefixes. marshaller and
 * unmarshaller wire the RPC-style converters to a JAXB converter on the given context, which may
 * be null. Simple values are read and written with xsi:type and bound classes go through JAXB.
 * Without a context, bound values are expected to fail with GException. Output elements are
 * written in the NS target namespace.
 */
package com.ixroza.jbi.marshaling.wsdl.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.digev.fw.exception.GException;
import com.digev.fw.xml.util.impl.DOMBuilderPoolImpl;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.jbi.marshaling.wsdl.jaxrpc.JAXRPCMarshaller;
import com.ixroza.jbi.marshaling.wsdl.jaxrpc.JAXRPCUnmarshaller;
import com.ixroza.jbi.marshaling.xml.jaxb.JAXBMarshaller;
import com.ixroza.jbi.marshaling.xml.jaxb.JAXBUnmarshaller;
import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessage;

import java.io.StringReader;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WSDLMessageMarshallingTest {
    private static final String NS = "urn:test";

    @XmlRootElement
    public static class Order {
        public String id;
        public int quantity;
    }

    /** A request as the bus normalizes it: each child of the wrapper is a DOMSource part. */
    private static Message request(String children) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element wrapper = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<op xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xmlns:xsd='http://www.w3.org/2001/XMLSchema'>" + children + "</op>"))).getDocumentElement();
        SimpleMessage message = new SimpleMessage();
        // Every child node would become a part, whitespace text included, so the input strings put
        // no whitespace between elements.
        for (Node child = wrapper.getFirstChild(); child != null; child = child.getNextSibling()) {
            message.addPart(child.getLocalName(), new DOMSource(child));
        }
        return message;
    }

    private static WSDLMessageMarshallerImpl marshaller(JAXBContext jaxb) throws Exception {
        Definition wsdl = WSDLFactory.newInstance().newDefinition();
        wsdl.setTargetNamespace(NS);
        JAXRPCMarshaller rpc = new JAXRPCMarshaller();
        // The nested JAXB marshaller handles bound types, and the definition's target namespace is
        // the one the output elements get.
        rpc.setNestedMarshaller(new JAXBMarshaller(jaxb));
        rpc.setWSDLDefinition(wsdl);
        WSDLMessageMarshallerImpl marshaller = new WSDLMessageMarshallerImpl(rpc);
        marshaller.setDocumentBuilderPool(new DOMBuilderPoolImpl(1, 1, true, false));
        return marshaller;
    }

    private static WSDLMessageUnmarshallerImpl unmarshaller(JAXBContext jaxb) throws Exception {
        JAXRPCUnmarshaller rpc = new JAXRPCUnmarshaller();
        rpc.setNestedUnmarshaller(new JAXBUnmarshaller(jaxb));
        return new WSDLMessageUnmarshallerImpl(rpc);
    }

    private static Element element(Message message, String part) {
        return (Element) ((DOMSource) message.getParts().get(part)).getNode();
    }

    @Test
    public void simpleValuesByXsiTypeWithoutJAXBContext() throws Exception {
        // Each simple part states its type with xsi:type, and n is marked nil.
        Message in = request("<s xsi:type='xsd:string'> a b </s><i xsi:type='xsd:int'>42</i>"
                + "<b xsi:type='xsd:boolean'>true</b><d xsi:type='xsd:date'>2020-05-17</d>"
                + "<bin xsi:type='xsd:base64Binary'>AQI=</bin><n xsi:nil='true'/>");
        WSDLMessage wsdlIn = unmarshaller(null).unmarshal(in);
        Object date = DatatypeFactory.newInstance().newXMLGregorianCalendar("2020-05-17");
        List<Object> values = wsdlIn.getParts();
        // Spaces around a string value are kept, not trimmed.
        assertEquals(" a b ", values.get(0));
        // xsd:int becomes an Integer equal to the boxed 42, and the date becomes an
        // XMLGregorianCalendar.
        assertEquals(42, values.get(1));
        assertEquals(Boolean.TRUE, values.get(2));
        assertEquals(date, values.get(3));
        // The base64Binary part becomes a byte array, and the nil part becomes null.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) values.get(4));
        assertNull(values.get(5));
        // Part names come from the element local names, without a namespace.
        assertEquals(new QName("d"), wsdlIn.getNamedParts().get(3).getPartName());

        // back out: named parts keep their name, an unnamed one is "return", both in the target namespace
        WSDLMessage out = new WSDLMessage();
        for (WSDLMessage.NamedPart part : wsdlIn.getNamedParts()) {
            out.addPart(part.getPartName(), part.getPart());
        }
        // A part added without a name is written as return, after the named ones, in insertion
        // order.
        out.addPart(7L);
        Message marshalled = marshaller(null).marshal(out);
        assertEquals("[s, i, b, d, bin, n, return]", marshalled.getParts().keySet().toString());
        Element ret = element(marshalled, "return");
        assertEquals(NS, ret.getNamespaceURI());
        assertEquals("return", ret.getLocalName());
        // The Long is written with xsi:type xsd:long, so reading it back yields a Long again.
        assertEquals("xsd:long", ret.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type"));

        List<Object> again = unmarshaller(null).unmarshal(marshalled).getParts();
        // The first four values compare by equals; the array and the null need separate checks.
        assertEquals(values.subList(0, 4), again.subList(0, 4));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) again.get(4));
        assertNull(again.get(5));
        assertEquals(7L, again.get(6));
    }

    @Test
    public void boundValuesGoThroughJAXB() throws Exception {
        JAXBContext jaxb = JAXBContext.newInstance(Order.class);
        // order has no xsi:type and goes to JAXB, while q is still read by its xsi:type as an
        // Integer.
        Message in = request("<order><id>A1</id><quantity>3</quantity></order><q xsi:type='xsd:int'>2</q>");
        List<Object> values = unmarshaller(jaxb).unmarshal(in).getParts();
        Order order = (Order) values.get(0);
        assertEquals("A1", order.id);
        assertEquals(3, order.quantity);
        assertEquals(2, values.get(1));

        WSDLMessage out = new WSDLMessage();
        // Under the part name result, the element JAXB writes keeps the root name order, and the
        // part map key is still result.
        out.addPart(new QName(NS, "result"), order);
        Message marshalled = marshaller(jaxb).marshal(out);
        assertEquals("order", element(marshalled, "result").getLocalName());
        Order back = (Order) unmarshaller(jaxb).unmarshal(marshalled).getParts().get(0);
        assertEquals("A1", back.id);
        assertEquals(3, back.quantity);
    }

    @Test
    public void boundValuesFailWithoutJAXBContext() throws Exception {
        try {
            // With a null context, an element without xsi:type cannot be read, and a plain Order
            // cannot be written.
            unmarshaller(null).unmarshal(request("<order><id>A1</id></order>"));
            fail("unmarshalled without a JAXB context");
        } catch (GException expected) {
        }
        Order order = new Order();
        WSDLMessage out = new WSDLMessage();
        out.addPart(order);
        try {
            marshaller(null).marshal(out);
            fail("marshalled without a JAXB context");
        } catch (GException expected) {
        }
    }
}
