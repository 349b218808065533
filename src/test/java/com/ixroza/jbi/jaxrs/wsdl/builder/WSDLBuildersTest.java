/*
 * Builds WSDL definitions from annotated classes with the SOAP parser, the REST parser and a
 * composite of both, then checks the printed text or inspects the definition. The nested types
 * supply the cases: a JAXB-bound Order that refers to a Line in another namespace, and a web
 * service reached through two subclasses. The rest are a REST resource whose GET method is
 * annotated only on an interface of its base class, and a REST resource that posts Order. write
 * prints a definition with the factory's writer, and count counts how often a fragment occurs in
 * that text.
 */
package com.ixroza.jbi.jaxrs.wsdl.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixroza.jbi.jaxrs.wsdl.builder.defaults.Counter;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.WSDLInspector;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * J10: the SOAP parser and the composite builder give SOAP and REST bindings, and schemas of the
 * JAXB-bound types once each when generation is on (in the parsers by default, else in the
 * composite).
 */
public class WSDLBuildersTest {
    /**
     * Order refers to Line, so describing Order also needs the urn:lines schema for Line.
     */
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

        @WebMethod
        @WebResult(partName = "total")
        public int count(@WebParam(partName = "what") String what) {
            return 0;
        }
    }

    public static class Outlet extends Shop {
    }

    /** The @WebService is on its grandparent. */
    public static class Kiosk extends Outlet {
    }

    public interface StockApi {
        @GET
        @Path("count")
        String count();
    }

    public abstract static class StockBase implements StockApi {
    }

    /** count is annotated on the interface of its base class. */
    @Path("stock")
    public static class Stock extends StockBase {
        public String count() {
            return "1";
        }

        @GET
        @Path("shade")
        public String shade(@MatrixParam("tone") String tone) {
            return tone;
        }

        @GET
        @Path("lines")
        public List<Line> lines() {
            return null;
        }
    }

    @Path("orders")
    public static class Orders {
        @POST
        public Order post(Order order) {
            return order;
        }
    }

    /**
     * One factory makes both the definitions and the writer used by write.
     */
    private final WSDLFactory factory;

    public WSDLBuildersTest() throws Exception {
        factory = WSDLFactory.newInstance();
    }

    private String write(Definition wsdl) throws Exception {
        StringWriter text = new StringWriter();
        factory.newWSDLWriter().writeWSDL(wsdl, text);
        return text.toString();
    }

    /** A REST parser with a namespace-aware document builder. */
    public static JSR311AnnotationsParser restParser(String path) throws Exception {
        DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
        builders.setNamespaceAware(true);
        DocumentBuilder builder = builders.newDocumentBuilder();
        JSR311AnnotationsParser rest = new JSR311AnnotationsParser(path);
        rest.setDocumentBuilder(() -> builder);
        return rest;
    }

    private static int count(String text, String part) {
        // A negative limit keeps trailing empty pieces, so pieces minus one is the number of
        // matches: "a<x b<x " split on "<x " gives 3 pieces, hence 2. The fragment is a regex, so
        // it must hold no special characters.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void soapParserGivesBindingPortsAndEachSchemaOnce() throws Exception {
        Definition wsdl = factory.newDefinition();
        JSR181AnnotationsParser parser = new JSR181AnnotationsParser("/soap");
        // Building the same service twice into one definition must not duplicate its schemas,
        // which the count of two below checks.
        parser.buildWSDL(Collections.singleton(new Shop()), null, wsdl);
        parser.buildWSDL(Collections.singleton(new Shop()), null, wsdl);
        String printed = write(wsdl);
        // The second argument, String note, appears as part parameter1 of type xs:string, and the
        // port address joins the default host with the /soap path given to the parser.
        for (String expected : new String[] {"<wsdlsoap:binding style=\"DOCUMENT\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>",
                "<wsdl:port name=\"Shop_soap_port_http\" binding=\"tns:ShopBinding\">\n      <wsdlsoap:address location=\"http://0.0.0.0/soap\"/>",
                "<wsdl:part name=\"parameter1\" type=\"xs:string\">", "<wsdlsoap:body use=\"LITERAL\"/>",
                "<xs:complexType name=\"order\">", "<xs:schema targetNamespace=\"urn:lines\""})
            assertTrue(expected + " in " + printed, printed.contains(expected));
        // Two schemas, one of them for urn:lines, each appearing once despite the two builds.
        assertEquals(printed, 2, count(printed, "<xs:schema "));
    }

    @Test
    public void compositeGeneratesTheSchemasWhenTheParsersDoNot() throws Exception {
        JSR311AnnotationsParser rest = restParser("/api");
        // With generation off in both parsers, the composite is expected to write the schemas
        // itself.
        rest.setGenerateSchema(false);
        JSR181AnnotationsParser soap = new JSR181AnnotationsParser("/soap");
        soap.setGenerateSchema(false);
        CompositeWSDLBuilder composite = new CompositeWSDLBuilder(rest, soap);

        Definition wsdl = factory.newDefinition();
        composite.buildWSDL(Collections.singleton(new Shop()), Collections.singleton(Orders.class), wsdl);
        String printed = write(wsdl);
        // shttp:binding marks the REST binding and wsdlsoap:binding the SOAP one.
        assertTrue(printed, printed.contains("<shttp:binding/>") && printed.contains("<wsdlsoap:binding "));
        // Shop and Orders both use Order, yet each schema still appears only once.
        assertEquals(printed, 2, count(printed, "<xs:schema "));

        // Turning generation off on the composite too leaves the definition with no types section
        // at all.
        composite.setGenerateSchema(false);
        wsdl = factory.newDefinition();
        composite.buildWSDL(Collections.singleton(new Shop()), Collections.singleton(Orders.class), wsdl);
        assertNull(wsdl.getTypes());
    }

    @Test
    public void soapParserReadsPartNamesTheDeclaringClassAndThePackageNamespace() throws Exception {
        Definition wsdl = factory.newDefinition();
        // Kiosk inherits @WebService from Shop two levels up; the @WebParam and @WebResult part
        // names replace the default ones, and int maps to xs:integer.
        new JSR181AnnotationsParser("/soap").buildWSDL(Collections.singleton(new Kiosk()), null, wsdl);
        String printed = write(wsdl);
        for (String expected : new String[] {"<wsdl:part name=\"what\" type=\"xs:string\">",
                "<wsdl:part name=\"total\" type=\"xs:integer\">", "<wsdl:operation name=\"place\">"})
            assertTrue(expected + " in " + printed, printed.contains(expected));

        wsdl = factory.newDefinition();
        // Counter's package sets no namespace in its @XmlSchema, so the target namespace is the
        // package name after urn:, and no prefix is bound to the empty namespace.
        new JSR181AnnotationsParser("/soap").buildWSDL(Collections.singleton(new Counter()), null, wsdl);
        assertEquals("urn:com.ixroza.jbi.jaxrs.wsdl.builder.defaults", wsdl.getTargetNamespace());
        assertFalse(wsdl.getNamespaces().toString(), wsdl.getNamespaces().containsValue(""));
    }

    @Test
    public void restParserFollowsInheritedMethodsMatrixParametersAndGenericReturns() throws Exception {
        JSR311AnnotationsParser rest = restParser("/api");
        Definition wsdl = factory.newDefinition();
        // An empty SOAP set with one resource class builds the REST side only.
        rest.buildWSDL(Collections.emptySet(), Collections.singleton(Stock.class), wsdl);
        HttpService service = new WSDLInspector(wsdl).getServices()[0];

        // count is annotated only on StockApi, which Stock reaches through StockBase, yet it must
        // still become a GET operation.
        assertEquals("GET", service.getPorts()[0].getBinding().getOperation("count").getHttpMethod());
        // A matrix parameter does not become a body parameter; it is the first part of the request
        // message, named tone.
        assertNull(service.getPorts()[0].getBinding().getOperation("shade").getParameter("body"));
        assertEquals("tone", part(wsdl, "shadeRequestMessage").getName());
        // The List<Line> return is described by its element type Line in urn:lines, and that
        // namespace is declared in the printed WSDL.
        assertEquals(new QName("urn:lines", "Line"), part(wsdl, "linesResponseMessage").getTypeName());
        assertTrue(write(wsdl).contains("=\"urn:lines\""));
    }

    private static Part part(Definition wsdl, String message) {
        // Looks up a message in the target namespace and returns its first part; getOrderedParts
        // with null gives all parts in their defined order.
        return (Part)wsdl.getMessage(new QName(wsdl.getTargetNamespace(), message)).getOrderedParts(null).get(0);
    }
}
