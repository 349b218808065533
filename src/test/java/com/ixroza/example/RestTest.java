/*
 * Drives the example server over HTTP and checks a JAX-RS resource reached through the bus: an
 * item is created, read back, listed with header, cookie, Accept and URI values echoed, and
 * renamed from a form, then unknown paths, a missing form field and a resource exception are
 * checked for their statuses. Within one test, later requests rely on the item that the first POST
 * created. The last test works without HTTP: it builds a bus exchange by hand and wraps it in the
 * Wink message context. It shows that path parameters are unavailable until a SearchResult
 * attribute is set, and that a throwable entity fails the exchange instead of producing a message.
 */
package com.ixroza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixroza.bus.stub.BusExchange;
import com.ixroza.jbi.jaxrs.deploy.PopulateExchangeStatusHandler;
import com.ixroza.jbi.jaxrs.deploy.WinkMessageContext;
import com.ixroza.message.header.impl.BasicHeaders;

import java.net.http.HttpResponse;

import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.UriInfo;
import javax.xml.namespace.QName;

import org.apache.wink.server.internal.DeploymentConfiguration;
import org.apache.wink.server.internal.handlers.SearchResult;
import org.junit.Test;

/**
 * J2: REST requests over the bus's HTTP binding reach the resource with their parameters, and the
 * reply carries what Wink produced; the error paths give their status.
 */
public class RestTest {
    @Test
    public void servesParametersEntitiesStatusAndHeaders() throws Exception {
        // Creating item 7 is expected to answer 201 with a Location that is the absolute URL of
        // the new item on the server's base URL.
        HttpResponse<String> created = ExampleServer.send("POST", "/api/items", "application/xml",
                "<item><id>7</id><name>pen</name></item>");
        assertEquals(201, created.statusCode());
        assertEquals(ExampleServer.url("/api/items/7"), created.headers().firstValue("Location").get());

        // The name/value pairs after the body arguments are request headers; here Accept selects
        // the XML representation.
        HttpResponse<String> item = ExampleServer.send("GET", "/api/items/7", null, null, "Accept", "application/xml");
        assertEquals(200, item.statusCode());
        assertEquals("application/xml", item.headers().firstValue("Content-Type").get());
        assertTrue(item.body(), item.body().contains("<name>pen</name>"));

        // The resource echoes the X-Caller header, the session cookie, the Accept list and the
        // full request URI on the first line, then lists items, of which item 7 must appear as "7
        // pen" on its own line.
        HttpResponse<String> list = ExampleServer.send("GET", "/api/items?prefix=p", null, null,
                "X-Caller", "tester", "Cookie", "session=abc", "Accept", "text/plain");
        assertTrue(list.body(), list.body().startsWith("caller=tester session=abc accept=[text/plain] uri="
                + ExampleServer.url("/api/items?prefix=p")));
        assertTrue(list.body(), list.body().contains("\n7 pen\n"));

        // A form post to the name subresource changes item 7's name, and the reply is the updated
        // XML entity.
        HttpResponse<String> renamed = ExampleServer.send("POST", "/api/items/7/name", "application/x-www-form-urlencoded", "name=ink");
        assertTrue(renamed.body(), renamed.body().contains("<name>ink</name>"));
    }

    @Test
    public void givesTheErrorStatuses() throws Exception {
        // unknown path under the service, thrown WebApplicationException, exception in the resource
        assertEquals(404, ExampleServer.send("GET", "/api/nothing", null, null).statusCode());
        // An empty form body leaves name absent; this is expected to surface as 400 with the
        // message as the plain body.
        HttpResponse<String> missing = ExampleServer.send("POST", "/api/items/7/name", "application/x-www-form-urlencoded", "");
        assertEquals(400, missing.statusCode());
        assertEquals("name is required", missing.body());
        // An item without an id makes the resource fail with an ordinary exception, which is
        // expected to map to 500.
        assertEquals(500, ExampleServer.send("POST", "/api/items", "application/xml", "<item><name>x</name></item>").statusCode());
        // no service for the request
        HttpResponse<String> none = ExampleServer.send("GET", "/nowhere", null, null);
        assertEquals(404, none.statusCode());
        // The body names the path that matched no service.
        assertEquals("No service for /nowhere", none.body());
    }

    @Test
    public void aRequestContextWaitsForItsMatchAndAnErrorMakesNoMessage() throws Throwable {
        // The in message carries an empty header collection under the bus's transport header key,
        // so the context has request headers to read.
        MessageExchange exchange = new BusExchange(new QName("urn:x", "Items"), new QName("urn:x", "get"));
        ExchangeMessage in = exchange.createNormalizedMessage();
        in.setProperty("com.ixroza.message.TRANSPORT_HEADERS", new BasicHeaders());
        exchange.setMessage(in, "in");
        // The context maps the exchange to a Wink request under the /api base path.
        WinkMessageContext context = new WinkMessageContext(exchange, new DeploymentConfiguration(), "/api");

        // path parameters before the request is matched, then after
        UriInfo uri = context.getUriInfo();
        try {
            uri.getPathParameters();
            fail();
        } catch (IllegalStateException e) {
            // not matched yet
        }
        // This reproduces what matching would record: the accumulated data for this same UriInfo
        // holds id=7 as a matched variable, and the SearchResult carrying it is stored as a
        // context attribute keyed by its class.
        SearchResult.AccumulatedData data = new SearchResult.AccumulatedData(uri);
        data.getMatchedVariables().add("id", "7");
        SearchResult search = new SearchResult(new WebApplicationException());
        search.setData(data);
        context.setAttribute(SearchResult.class, search);
        // Once that attribute is set, the same UriInfo answers path parameters from it.
        assertEquals("7", uri.getPathParameters().getFirst("id"));

        // a throwable as the entity, not in a Response
        IllegalStateException error = new IllegalStateException("broken");
        // The entity is the exception itself, not a Response wrapping it.
        context.setResponseEntity(error);
        // The status handler is expected to set ERROR on the exchange with that exception and to
        // create neither an out nor a fault message.
        new PopulateExchangeStatusHandler().handleResponse(context);
        assertEquals(ExchangeStatus.ERROR, exchange.getStatus());
        assertSame(error, exchange.getError());
        assertNull(exchange.getMessage("out"));
        assertNull(exchange.getMessage("fault"));
    }
}
