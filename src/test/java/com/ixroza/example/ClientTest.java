/*
 * Deploys client proxies for ItemsApi and for OtherTypes onto the one example server and checks
 * calls, return types and error branches against the Items resource. Each test clears the shared
 * client's per-thread settings afterwards. The last test marshals a WSDL message directly, without
 * going over the bus.
 */
package com.ixroza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.digev.fw.exception.GException;
import com.ixroza.jaxrs.annotations.ResponseType;
import com.ixroza.jaxrs.annotations.ServiceName;
import com.ixroza.jaxrs.wink.WinkClient;
import com.ixroza.jaxrs.wink.WinkClientFactoryBean;
import com.ixroza.jbi.jaxrs.deploy.JBIClientDeployer;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.message.Message;
import com.ixroza.security.session.SecuritySessionContext;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.UndeclaredThrowableException;

import javax.jbi.component.Component;
import javax.jbi.messaging.MessagingException;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.junit.After;
import org.junit.Test;

/**
 * J6, J7, J9: client proxies for ItemsApi, deployed as the example does, call the Items service
 * over the bus; and the reply branches the calls rest on.
 */
public class ClientTest {
    /**
     * Static, so the proxy is deployed once when the class is first used. ClientSettingsTest uses
     * this same instance.
     */
    static final ItemsApi ITEMS = deploy(ItemsApi.class);

    /** The Items service seen through other declared types, and a method with no WSDL operation. */
    @Path("items")
    @ServiceName("Items")
    public interface OtherTypes {
        @POST
        Response add(Item item);

        @GET
        @Path("{id}")
        @Produces("application/xml")
        @ResponseType(Item.class)
        Response get(@PathParam("id") int id);

        @POST
        @Path("{id}/name")
        @Produces("application/xml")
        @ResponseType(Item.class)
        GenericEntity<Item> rename(@PathParam("id") int id, @FormParam("name") String name);

        /**
         * fetch has no JAX-RS annotations. Calling it fails with a MessagingException whose
         * message starts with the argument count.
         */
        Item fetch(int id) throws MessagingException;
    }

    /**
     * Deploys the interface the way the example's ClientDemo does. Any failure becomes an
     * IllegalStateException, which during static initialisation stops ITEMS and the class from
     * loading.
     */
    static <T> T deploy(Class<T> type) {
        try {
            return ClientDemo.deploy(ExampleServer.MAIN, type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only id and name are set; every other field keeps its default.
     */
    static Item item(int id, String name) {
        Item item = new Item();
        item.id = id;
        item.name = name;
        return item;
    }

    /**
     * Clears the shared client's per-thread settings so none of them reach the next test.
     */
    @After
    public void clear() {
        ((WinkClient)ITEMS).clear();
    }

    @Test
    public void deploysAProxyAndRegistersItsComponent() throws Exception {
        assertTrue(ITEMS instanceof WinkClient);
        // The client is registered in OSGi as a JBI Component named Client: followed by the
        // interface's class name. getServiceReferences gives null when nothing matches, so
        // non-null proves the registration.
        assertNotNull(ExampleServer.MAIN.framework.getBundleContext().getServiceReferences(Component.class.getName(),
                "(name=Client:" + ItemsApi.class.getName() + ")"));
    }

    @Test
    public void callsTheServiceAndReturnsTheDeclaredTypes() throws Exception {
        Response created = ITEMS.add(item(41, "cup"), null);
        assertEquals(201, created.getStatus());
        assertEquals("http://0.0.0.0/api/items/41", created.getMetadata().getFirst("Location"));
        assertEquals("cup", ITEMS.get(41).name);
        assertTrue(ITEMS.list("cu", null, null, null, null).endsWith("uri=http://0.0.0.0/api/items?prefix=cu\n41 cup\n"));
        // label with true returns the name upper-cased, CUP. With false it comes back as
        // text/plain.
        assertEquals("CUP", new String(ITEMS.label(41, true, null).getInputStream().readAllBytes()));
        assertEquals("text/plain", ITEMS.label(41, false, null).getContentType());
    }

    @Test
    public void errorStatusesThrowAndServiceErrorsComeAsTheyAre() throws Exception {
        try {
            ITEMS.get(404);
            fail();
        } catch (WebApplicationException e) {
            // no entity: the exchange ended in ERROR with the status
            assertEquals(404, e.getResponse().getStatus());
            // The 404 status reaches both the exception's Response and the client's
            // getResponseStatus.
            assertEquals(404, ((WinkClient)ITEMS).getResponseStatus());
        }
        try {
            // An empty name gets 400. The response entity arrives as a raw InputStream that holds
            // the service's own message.
            ITEMS.rename(41, "");
            fail();
        } catch (WebApplicationException e) {
            assertEquals(400, e.getResponse().getStatus());
            assertEquals("name is required", new String(((InputStream)e.getResponse().getEntity()).readAllBytes()));
        }
        try {
            // An Item with only default fields is rejected by the service itself rather than by an
            // HTTP status, so the cause is the GException.
            ITEMS.add(new Item(), null);
            fail();
        } catch (UndeclaredThrowableException e) {
            // the service failed: the exchange's GException comes as it is
            assertTrue(e.getCause().getMessage(), e.getCause() instanceof GException);
        }
    }

    @Test
    public void readsTheResponseTypeAndPicksAMissingContentType() throws Exception {
        OtherTypes client = deploy(OtherTypes.class);
        try {
            // no @Consumes: the Item goes as its writer's first type, text/xml, which add does not take
            client.add(item(42, "box"));
            fail();
        } catch (WebApplicationException e) {
            assertEquals(415, e.getResponse().getStatus());
        }
        // Item 42 is added through ItemsApi, whose add the resource accepts, so the following get
        // and rename find it.
        ITEMS.add(item(42, "box"), null);
        Response response = client.get(42);
        assertEquals(200, response.getStatus());
        // The raw Response's entity is already an Item, read as @ResponseType says.
        assertEquals("box", ((Item)response.getEntity()).name);
        GenericEntity<Item> renamed = client.rename(42, "bag");
        assertEquals("bag", renamed.getEntity().name);
        try {
            client.fetch(42);
            fail();
        } catch (MessagingException e) {
            // The bus failure reaches the caller directly as the MessagingException that fetch
            // declares, not wrapped.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Argument count [1]"));
        }
    }

    @Test
    public void buildsAClientFromTheFactoryBean() throws Exception {
        // A client built by WinkClientFactoryBean takes the same per-thread settings and reaches
        // the same Items resource as the deployed one.
        ItemsApi client = ClientDemo.fromFactoryBean(ExampleServer.MAIN, ItemsApi.class);
        ((WinkClient)client).setInHeader("X-Caller", "bean");
        assertTrue(client.list("none", null, null, null, null).startsWith("caller=bean "));
        client.add(item(43, "jar"), null);
        assertEquals("lid", client.rename(43, "lid").name);

        // the security context before the host's service is registered
        SecuritySessionContext unregistered = new WinkClientFactoryBean() {
            SecuritySessionContext securityContext() {
                return getSecurityContext();
            }
        }.securityContext();
        // With no host service registered, the context keeps identity equality and identity hash
        // and has no subjects.
        assertTrue(unregistered.equals(unregistered));
        assertEquals(System.identityHashCode(unregistered), unregistered.hashCode());
        assertNull(unregistered.getSubjects());
    }

    @Test
    public void aSingleSourcePartGoesAsTheMessageContent() throws Exception {
        WSDLMessage message = new WSDLMessage();
        Source body = new StreamSource(new StringReader("<item/>"));
        message.addPart(new QName("urn:com.ixroza.example", "body"), body);
        Message marshalled = new JBIClientDeployer.WSDLMarshaller().marshal(message);
        // assertSame shows that the very Source object becomes the content, and no parts remain on
        // the marshalled message.
        assertSame(body, marshalled.getContent());
        assertTrue(marshalled.arePartsEmpty());
    }
}
