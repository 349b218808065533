package com.ixroza.jbi.jaxrs.wsdl.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Collections;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * J10: the SOAP parser and the composite builder give SOAP and REST bindings, and schemas of the
 * JAXB-bound types once each when generation is on (in the parsers by default, else in the
 * composite).
 */
public class WSDLBuildersTest {
    @XmlRootElement
    public static class Order {
        public Line line;
    }

    @XmlType(namespace = "urn:lines")
    public static class Line {
        public int count;
    }

    @WebService
    public static class Shop {
        @WebMethod
        public Order place(Order order, String note) {
            return order;
        }
    }

    @Path("orders")
    public static class Orders {
        @POST
        public Order post(Order order) {
            return order;
        }
    }

    private final WSDLFactory factory;

    public WSDLBuildersTest() throws Exception {
        factory = WSDLFactory.newInstance();
    }

    private String write(Definition wsdl) throws Exception {
        StringWriter text = new StringWriter();
        factory.newWSDLWriter().writeWSDL(wsdl, text);
        return text.toString();
    }

    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void soapParserGivesBindingPortsAndEachSchemaOnce() throws Exception {
        Definition wsdl = factory.newDefinition();
        JSR181AnnotationsParser parser = new JSR181AnnotationsParser("/soap");
        parser.buildWSDL(Collections.singleton(new Shop()), null, wsdl);
        parser.buildWSDL(Collections.singleton(new Shop()), null, wsdl);
        String printed = write(wsdl);
        for (String expected : new String[] {"<wsdlsoap:binding style=\"DOCUMENT\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>",
                "<wsdl:port name=\"Shop_soap_port_http\" binding=\"tns:ShopBinding\">\n      <wsdlsoap:address location=\"http://0.0.0.0/soap\"/>",
                "<wsdl:part name=\"parameter1\" type=\"xs:string\">", "<wsdlsoap:body use=\"LITERAL\"/>",
                "<xs:complexType name=\"order\">", "<xs:schema targetNamespace=\"urn:lines\""})
            assertTrue(expected + " in " + printed, printed.contains(expected));
        assertEquals(printed, 2, count(printed, "<xs:schema "));
    }

    @Test
    public void compositeGeneratesTheSchemasWhenTheParsersDoNot() throws Exception {
        DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
        builders.setNamespaceAware(true);
        DocumentBuilder builder = builders.newDocumentBuilder();
        JSR311AnnotationsParser rest = new JSR311AnnotationsParser("/api");
        rest.setDocumentBuilder(() -> builder);
        rest.setGenerateSchema(false);
        JSR181AnnotationsParser soap = new JSR181AnnotationsParser("/soap");
        soap.setGenerateSchema(false);
        CompositeWSDLBuilder composite = new CompositeWSDLBuilder(rest, soap);

        Definition wsdl = factory.newDefinition();
        composite.buildWSDL(Collections.singleton(new Shop()), Collections.singleton(Orders.class), wsdl);
        String printed = write(wsdl);
        assertTrue(printed, printed.contains("<shttp:binding/>") && printed.contains("<wsdlsoap:binding "));
        assertEquals(printed, 2, count(printed, "<xs:schema "));

        composite.setGenerateSchema(false);
        wsdl = factory.newDefinition();
        composite.buildWSDL(Collections.singleton(new Shop()), Collections.singleton(Orders.class), wsdl);
        assertNull(wsdl.getTypes());
    }
}
