/*
 * Builds a WSDL from the JAX-RS interface Items, then checks how the denormalizer turns a
 * normalized bus message into an HTTP request. Path parts are encoded into the URL, query parts
 * into the query string, and header and cookie parts into transport headers. Form parts become a
 * urlencoded body, and an entity part becomes the body with its content type. setUp must run
 * first, since every test needs the service and endpoint it derives. denormalize then attaches an
 * empty header set, wraps the message in an exchange for the named operation and runs the
 * denormalizer, whose results are read back from message properties, headers and the exchange's
 * http.method.
 */
package com.ixroza.jbi.component.http.marshal.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixroza.bus.stub.BusExchange;
import com.ixroza.io.ByteArrayDataSource;
import com.ixroza.jbi.component.http.HttpEndpoint;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR311AnnotationsParser;
import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessage;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.impl.BasicHeaders;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.WSDLInspector;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.jbi.messaging.MessageExchange;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.Before;
import org.junit.Test;

public class WSDLMessageDenormalizerTest {

    /**
     * Each method becomes one operation whose parameters the tests supply as message parts named
     * after the annotation values, the header one in lower case; the regex limits name to
     * lowercase letters and spaces.
     */
    @Path("/items")
    public interface Items {
        @GET
        @Path("{id}/{name: [a-z ]+}")
        String find(@PathParam("id") String id, @PathParam("name") String name, @QueryParam("q") String q,
                @QueryParam("r") String r, @HeaderParam("X-Token") String token, @CookieParam("a") String a,
                @CookieParam("b") String b);

        @POST
        @Path("form")
        String post(@FormParam("f") String f, @FormParam("g") String g);

        @PUT
        String put(String body);
    }

    private HttpService service;
    private HttpEndpoint endpoint;

    @Before
    public void setUp() throws Exception {
        Definition wsdl = WSDLFactory.newInstance().newDefinition();
        // The /api base path given here reappears in every generated request URL.
        JSR311AnnotationsParser parser = new JSR311AnnotationsParser("/api");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Each call makes a new namespace-aware document builder; a configuration failure becomes
        // an unchecked exception.
        parser.setDocumentBuilder(() -> {
            try {
                return factory.newDocumentBuilder();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        parser.setGenerateSchema(false);
        // Passing null for the SOAP services builds only the REST side, for the single resource
        // interface.
        parser.buildWSDL(null, Collections.<Class<?>>singleton(Items.class), wsdl);
        // The first service and its first port define where the endpoint sends requests.
        service = new WSDLInspector(wsdl).getServices()[0];
        endpoint = new HttpEndpoint(service.getName(), service.getPorts()[0].getName(), wsdl);
    }

    private MessageExchange denormalize(String operation, SimpleMessage message) throws Exception {
        // Each message starts with an empty header collection, which denormalization fills with
        // header, cookie and content type values.
        message.setProperty("com.ixroza.message.TRANSPORT_HEADERS", new BasicHeaders());
        MessageExchange exchange = new BusExchange(service.getName(), new QName("urn:x", operation));
        exchange.setMessage(exchange.createNormalizedMessage(message), "in");
        // Denormalization changes the exchange and its in message in place, so callers read the
        // results from them afterwards.
        new WSDLMessageDenormalizer(endpoint, false).denormalize(exchange);
        return exchange;
    }

    private static Headers headers(MessageExchange exchange) {
        return (Headers)exchange.getMessage("in").getProperty("com.ixroza.message.TRANSPORT_HEADERS");
    }

    @Test
    public void fillsLocationQueryHeadersAndCookies() throws Exception {
        SimpleMessage message = new SimpleMessage();
        // The values hold a slash, spaces and an ampersand to show how each position escapes them.
        message.addPart("id", "a/b c");
        message.addPart("name", "x y");
        message.addPart("q", "1&2");
        message.addPart("r", "s t");
        message.addPart("x-token", "secret");
        message.addPart("a", "1");
        message.addPart("b", "2");
        MessageExchange exchange = denormalize("find", message);

        String url = "http://0.0.0.0/api/items/a%2Fb%20c/x%20y";
        assertEquals(url, message.getProperty("http.requested.url"));
        assertEquals(url, message.getProperty("http.binding.target.url"));
        // In the query, & is percent-encoded and space becomes +, so q=1&2 and r=s t give
        // q=1%262&r=s+t, in declaration order.
        assertEquals("q=1%262&r=s+t", message.getProperty("com.ixroza.message.TRANSPORT_QUERY"));
        assertEquals("secret", headers(exchange).getHeader("X-Token").getValue());
        // Both cookie parts are joined into one Cookie header, separated by "; ".
        assertEquals("a=1; b=2", headers(exchange).getHeader("Cookie").getValue());
        assertEquals("GET", exchange.getProperty("http.method"));
    }

    @Test
    public void turnsFormPartsIntoBodyAtGivenTarget() throws Exception {
        SimpleMessage message = new SimpleMessage();
        // A target URL set beforehand replaces the default base, and the resource path is appended
        // to it: /ctx/ plus items/form.
        message.setProperty("http.binding.target.url", "http://127.0.0.1:8080/ctx/");
        message.addPart("f", "a b");
        message.addPart("g", "c&d");
        MessageExchange exchange = denormalize("post", message);

        Message body = exchange.getNamedMessage("in").getMessageContent();
        assertEquals("http://127.0.0.1:8080/ctx/items/form", body.getProperty("http.requested.url"));
        assertNull(body.getProperty("com.ixroza.message.TRANSPORT_QUERY"));
        InputStream in = ((StreamSource)body.getContent()).getInputStream();
        // Form values are encoded like query values, space to + and & to %26, but they go into the
        // body, so no query property is set.
        assertEquals("f=a+b&g=c%26d", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("application/x-www-form-urlencoded", body.getProperty(SimpleMessage.CONTENT_TYPE));
        assertEquals("application/x-www-form-urlencoded", headers(exchange).getHeader("Content-Type").getValue());
        assertEquals("POST", exchange.getProperty("http.method"));
    }

    @Test
    public void setsEntityContentType() throws Exception {
        SimpleMessage message = new SimpleMessage();
        byte[] json = "{}".getBytes(StandardCharsets.UTF_8);
        // A DataSource part carries its own content type, which is copied both to the message
        // property and to the Content-Type header.
        message.addPart("body", new ByteArrayDataSource(json, "application/json", "body", 0, json.length));
        MessageExchange exchange = denormalize("put", message);

        assertEquals("application/json", message.getProperty(SimpleMessage.CONTENT_TYPE));
        assertEquals("application/json", headers(exchange).getHeader("Content-Type").getValue());
        // put has no @Path of its own, so the URL is just the base plus /items.
        assertEquals("http://0.0.0.0/api/items", message.getProperty("http.requested.url"));
        assertEquals("PUT", exchange.getProperty("http.method"));
    }
}
