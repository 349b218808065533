/*
 * Exercises the per-thread settings of the shared ItemsApi proxy from ClientTest against the Items
 * resource of the one example server. The class setup adds item 51 mug, and each test ends with
 * clear so settings do not carry into the next test. The list helper asks for items with prefix
 * mu. Its reply echoes the caller header, session cookie and request URI ahead of the matching
 * items, which lets the assertions read back what reached the resource.
 */
package com.ixroza.example;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.ixroza.jaxrs.wink.WinkClient;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.impl.BasicHeaders;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J8: a client's per-thread settings reach the next call over the bus, the last reply's headers
 * and status are readable after it, and startRequest/endRequest/clear scope the settings.
 */
public class ClientSettingsTest {
    private static final ItemsApi ITEMS = ClientTest.ITEMS;
    /**
     * The proxy is also a WinkClient, so this cast reaches its settings methods.
     */
    private static final WinkClient CLIENT = (WinkClient)ITEMS;

    @BeforeClass
    public static void addItem() {
        ITEMS.add(ClientTest.item(51, "mug"), null);
    }

    @After
    public void clear() {
        CLIENT.clear();
    }

    private static String list() {
        return ITEMS.list("mu", null, null, null, null);
    }

    @Test
    public void headersPropertiesLocationAndAttachmentsReachTheResource() throws Exception {
        Headers cookie = new BasicHeaders();
        cookie.setHeader("Cookie", "session=s1");
        // Transport headers passed as an in-property and an in-header both arrive: the reply shows
        // the session cookie and X-Caller together.
        CLIENT.setInProperty("com.ixroza.message.TRANSPORT_HEADERS", cookie);
        CLIENT.setInHeader("X-Caller", "one");
        CLIENT.setLocation("http://elsewhere/api");
        String listed = list();
        assertTrue(listed, listed.matches("caller=one session=s1 .* uri=http://elsewhere/api/items\\?prefix=mu\n51 mug\n"));
        // the caller's properties and headers stay as they were set
        assertEquals(1, cookie.getHeaders().length);
        CLIENT.clear();
        Map<String, Object> properties = new HashMap<String, Object>();
        // The map handed in as in-properties must still be empty after the call, so the client
        // adds nothing of its own to it.
        CLIENT.setInProperties(properties);
        CLIENT.setInHeader("X-Caller", "one");
        list();
        assertTrue(properties.isEmpty());
        CLIENT.clear();
        // After clear no cookie is sent, so the reply shows session=null; setRequestHeader sets
        // X-Caller just as setInHeader does.
        CLIENT.setRequestHeader("X-Caller", "two");
        assertThat(list(), startsWith("caller=two session=null "));
        // The attachment reaches the label operation, whose text becomes the item name followed by
        // the attachment text: mug with a.
        CLIENT.addRequestAttachment("a", new DataHandler("with a", "text/plain"));
        assertEquals("mug with a", new String(ITEMS.label(51, false, null).getInputStream().readAllBytes()));
    }

    @Test
    public void givesTheLastReplysHeadersAndStatus() {
        // Creating 52 answers 201 with a Location header, readable both from the out headers and
        // from the response header map.
        ITEMS.add(ClientTest.item(52, "pot"), null);
        assertEquals(201, CLIENT.getResponseStatus());
        assertEquals("http://0.0.0.0/api/items/52", CLIENT.getOutHeaders().getHeader("Location").getValue());
        assertEquals(List.of("http://0.0.0.0/api/items/52"), CLIENT.getResponseHeaders().get("Location"));
        ITEMS.get(52);
        assertEquals(200, CLIENT.getResponseStatus());
        // The get reply brings no headers, so the map is null rather than empty, while the status
        // still moves on to 200.
        assertNull(CLIENT.getResponseHeaders());
    }

    @Test
    public void nestedRequestsScopeTheSettingsAndClearDropsThem() throws Exception {
        CLIENT.setInHeader("X-Caller", "outer");
        // startRequest opens a nested scope: inner overrides outer only until endRequest brings
        // the outer settings back.
        CLIENT.startRequest();
        CLIENT.setInHeader("X-Caller", "inner");
        assertThat(list(), startsWith("caller=inner "));
        CLIENT.endRequest();
        assertThat(list(), startsWith("caller=outer "));
        CLIENT.clear();
        // After clear no X-Caller is sent, so the reply shows caller=null.
        assertThat(list(), startsWith("caller=null "));
        // nothing set yet: nothing to clear
        CLIENT.clearRequestHeaders();
        CLIENT.clearInAttachments();
    }

    @Test
    public void endpointAndServiceAddressAnotherService() {
        // Naming the http endpoint of Items works. An unknown endpoint fails with a message that
        // names both the service and the endpoint.
        CLIENT.setEndpoint("Items_rest_port_http");
        assertEquals("mug", ITEMS.get(51).name);
        CLIENT.setEndpoint("Items_elsewhere");
        assertEquals("No service for {urn:com.ixroza.example}Items endpoint Items_elsewhere", failure());
        CLIENT.clear();
        // Pointing the client at the Catalog service sends the get call to a service without it,
        // which fails with NO_METHOD_FOUND.
        CLIENT.setService(new QName("urn:com.ixroza.example", "Catalog"));
        assertTrue(failure(), failure().contains("NO_METHOD_FOUND"));
    }

    /**
     * Runs a get of item 51 that must fail and returns the message of the cause inside the
     * UndeclaredThrowableException. A call that succeeds fails the test instead.
     */
    private static String failure() {
        try {
            ITEMS.get(51);
            throw new AssertionError("the call went through");
        } catch (UndeclaredThrowableException e) {
            return e.getCause().getMessage();
        }
    }
}
