package com.ixroza.wsdl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroza.documentation.annotation.Api;
import com.ixroza.documentation.annotation.ApiOperation;
import com.ixroza.documentation.annotation.ApiParameter;
import com.ixroza.documentation.annotation.ApiResponse;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR311AnnotationsParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class WSDLInspectorTest {

    @XmlRootElement
    public static class Order {
        public String id;
    }

    @Path("/orders")
    @Produces("application/xml")
    @Api(description = "Order service", contact = "ops@example.org")
    public static class Orders {
        @GET
        @Path("{id}")
        @ApiOperation(description = "Reads an order")
        @ApiResponse(code = 404, description = "No such order")
        public Order get(@PathParam("id") String id, @QueryParam("full") boolean full,
                @HeaderParam("X-Token") @ApiParameter(description = "Caller token", options = {"a", "b"}) String token,
                @CookieParam("session") String session) {
            return null;
        }

        @POST
        @Consumes("application/json")
        public Response create(Order order) {
            return null;
        }

        @PUT
        @Path("{id}/note")
        public void note(@PathParam("id") String id, @FormParam("text") String text) {
        }
    }

    @Test
    public void writesTheRestVocabularyAndReadsItBack() throws Exception {
        WSDLFactory factory = WSDLFactory.newInstance();
        Definition wsdl = factory.newDefinition();
        DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
        builders.setNamespaceAware(true);
        DocumentBuilder builder = builders.newDocumentBuilder();
        JSR311AnnotationsParser parser = new JSR311AnnotationsParser("/api/");
        parser.setDocumentBuilder(() -> builder);
        parser.buildWSDL(Collections.emptySet(), Collections.singleton(Orders.class), wsdl);

        StringWriter text = new StringWriter();
        factory.newWSDLWriter().writeWSDL(wsdl, text);
        String printed = text.toString();
        for (String expected : new String[] {"<shttp:binding", "<shttp:address shttp:location=\"http://0.0.0.0/api\"",
                "<shttp:operation method=\"GET\"", "<shttp:location>/orders/{id}</shttp:location>",
                "<shttp:parameter name=\"X-Token\" type=\"header\"><wsdl:documentation><description>Caller token",
                "<option>b</option>", "<description>Order service</description>",
                "<response><code>404</code><description>No such order</description></response>"})
            assertTrue(expected + " in " + printed, printed.contains(expected));

        WSDLReader reader = factory.newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        Definition read = reader.readWSDL(null, new InputSource(new StringReader(printed)));
        for (Definition definition : new Definition[] {wsdl, read}) {
            HttpService[] services = new WSDLInspector(definition).getServices();
            assertEquals(1, services.length);
            assertEquals(new QName("urn:com.ixroza.wsdl.http", "Orders"), services[0].getName());
            HttpPort[] ports = services[0].getPorts();
            assertEquals("Orders_rest_port_http", ports[0].getName());
            assertEquals("https://0.0.0.0/api", ports[1].getAddress());

            HttpBinding binding = ports[0].getBinding();
            assertEquals("OrdersPortType", binding.getPortType().getName().getLocalPart());
            HttpOperation get = binding.getOperation("get");
            assertEquals("GET", get.getHttpMethod());
            assertEquals(Arrays.asList("/orders/{id}"), get.getLocations());
            assertEquals("header", get.getParameter("x-token").getType());
            List<String> parts = new ArrayList<String>();
            for (Part part : get.getParameterParts())
                parts.add(part.getName());
            assertEquals(Arrays.asList("id", "full", "x-token", "session"), parts);

            HttpOperation create = binding.getOperation("create");
            assertEquals("POST", create.getHttpMethod());
            assertEquals(Arrays.asList("application/json"), create.getInputSerializations());
            assertEquals("entity", create.getParameter("body").getType());
            assertEquals("body", create.getParameterParts().get(0).getName());
            assertEquals("form", binding.getOperation("note").getParameter("text").getType());
        }
    }
}
