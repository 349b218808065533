/*
 * Checks the Forms resource that Main deploys from a Spring bean factory: its registration, its
 * WSDL and WADL, what login echoes from a form post, and how the upload operations list multipart
 * parts. The last test builds a WinkServiceFactoryBean by hand, with a singleton Hello target and
 * Hi given only as a class. It then sends a Hi greet exchange straight to the service whose WSDL
 * holds Hi, without HTTP, and expects it to end in ERROR with NO_METHOD_FOUND.
 */
package com.ixroza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixroza.bus.stub.BusExchange;
import com.ixroza.bus.stub.BusMessage;
import com.ixroza.jaxrs.annotations.ServiceName;
import com.ixroza.jaxrs.wink.WinkServiceFactoryBean;
import com.ixroza.jbi.component.wsf.WSFrameworkService;
import com.ixroza.message.SimpleMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * J5, J11, J12: the Forms resource deployed from a Spring bean factory answers over the bus's HTTP
 * with what a login module's request callback gets and with the parts of multipart uploads; its
 * WSDL carries the @Api documentation.
 */
public class FormsTest {
    /**
     * Given to the bean as its target instance.
     */
    @WebService
    @ServiceName("Hello")
    public static class Hello {
        @WebMethod
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    /**
     * Given to the bean only as a class, never as an instance.
     */
    @WebService
    @ServiceName("Hi")
    public static class Hi {
        @WebMethod
        public String greet(String name) {
            return "Hi, " + name;
        }
    }

    @Test
    public void deploysFromSpringWithDocumentedWSDL() throws Exception {
        BundleContext context = ExampleServer.MAIN.framework.getBundleContext();
        ServiceReference<?>[] references = context.getServiceReferences(WSFrameworkService.class.getName(), "(name=Forms_rest_port_http)");
        // Exactly one service comes from Spring, and the registration named Forms_rest_port_http
        // is that same object.
        assertEquals(1, ExampleServer.MAIN.springServices.length);
        assertSame(ExampleServer.MAIN.springServices[0], context.getService(references[0]));

        String wsdl = ExampleServer.send("GET", "/spring/forms?wsdl", null, null).body();
        // Each marker must appear in the WSDL: the address under /spring, and @Api documentation
        // such as title, version, display names, a default value and documented responses with
        // code, description and message.
        for (String expected : new String[] {"<shttp:address shttp:location=\"http://0.0.0.0/spring\"",
                "<title>Forms</title><version>1</version>", "<displayName>login</displayName>",
                "<displayName>POST /forms/stream</displayName>", "<defaultValue>main</defaultValue>",
                "<response><code>200</code><description>One line a part</description></response>"
                + "<response><code>415</code><message>Not multipart</message></response>"})
            assertTrue(expected + " in " + wsdl, wsdl.contains(expected));
        // The WADL puts the resources under the /spring base.
        assertTrue(ExampleServer.send("GET", "/spring/forms?wadl", null, null).body().contains("<resources base=\"/spring\">"));
    }

    @Test
    public void loginCallbackGetsUrlParametersCookiesAndHeaders() throws Exception {
        // The query holds percent-encoded UTF-8 été. The form body repeats a and ends with flag,
        // which has no value. One cookie has a quoted value with a space, and junk has no equals
        // sign.
        String body = ExampleServer.send("POST", "/spring/forms/login?realm=r&place=%C3%A9t%C3%A9", "application/x-www-form-urlencoded",
                "user=ann&a=1&a=2&flag", "Cookie", "session=abc; theme=\"dark blue\"; junk", "X-Trace", "t1").body();
        // The reply starts with the full request URL. Query and form parameters follow, merged and
        // sorted by name, with repeats kept in order, flag given as empty and été decoded. Then
        // come the cookies, with quotes removed and junk left out.
        assertTrue(body, body.startsWith("url " + ExampleServer.url("/spring/forms/login?realm=r&place=%C3%A9t%C3%A9") + "\n"
                + "parameter a=1\nparameter a=2\nparameter flag=\nparameter place=\u00e9t\u00e9\nparameter realm=r\nparameter user=ann\n"
                + "cookie session=abc\ncookie theme=dark blue\n"));
        // The header name comes back as X-trace, not as X-Trace as it was sent.
        assertTrue(body, body.contains("header X-trace=t1\n"));

        body = ExampleServer.send("POST", "/spring/forms/login", "application/x-www-form-urlencoded", "user=bob").body();
        // Without a Cookie header there are no cookie lines, so the header lines follow the
        // parameters directly.
        assertTrue(body, body.contains("parameter user=bob\nheader ") && !body.contains("cookie"));
    }

    @Test
    public void uploadsGiveFieldsAndFiles() throws Exception {
        String type = "multipart/form-data; boundary=XY";
        // Four parts: a plain field, an empty field, a file whose quoted filename holds a
        // semicolon, and a part with no Content-Disposition.
        String body = "--XY\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + "--XY\r\nContent-Disposition: form-data; name=\"empty\"\r\n\r\n\r\n"
                + "--XY\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a; b.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
                + "--XY\r\nContent-Type: text/plain\r\n\r\nno disposition\r\n--XY--\r\n";
        // One line per part: fields as name=value, files as field name, filename and byte count (5
        // for hello), and a marker line for the part without a disposition.
        String parts = "field note=hi\nfield empty=\nfile doc a; b.txt 5\n(no disposition)\n";
        assertEquals(parts, ExampleServer.send("POST", "/spring/forms/upload", type, body).body());
        // The stream operation gives the same lines. With files=true it lists only the file,
        // without its field name.
        assertEquals(parts, ExampleServer.send("POST", "/spring/forms/stream", type, body).body());
        assertEquals("file a; b.txt 5\n", ExampleServer.send("POST", "/spring/forms/stream?files=true", type, body).body());
    }

    @Test
    public void aPerRequestClassGetsNoSOAPInvokerOfTheSingleton() throws Exception {
        WinkServiceFactoryBean bean = new WinkServiceFactoryBean();
        bean.setBundleContext(ExampleServer.MAIN.framework.getBundleContext());
        bean.setSoapPath("/greeters");
        bean.setTarget(new Hello());
        bean.setClasses(Collections.singleton(Hi.class));
        bean.init();
        // getObject gives one service per class, so two here: Hello from the target and Hi from
        // the classes.
        WSFrameworkService[] services = (WSFrameworkService[])bean.getObject();
        assertEquals(2, services.length);

        MessageExchange exchange = new BusExchange(new QName("urn:com.ixroza.example", "Hi"), new QName("urn:com.ixroza.example", "greet"));
        SimpleMessage request = new SimpleMessage();
        // The request is the greet element in the example namespace, with Ann as an xsi:type
        // string parameter0.
        request.setContent(new StreamSource(new ByteArrayInputStream(("<greet xmlns='urn:com.ixroza.example'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<parameter0 xsi:type='xs:string'>Ann</parameter0></greet>").getBytes(StandardCharsets.UTF_8))));
        exchange.setMessage(new BusMessage(request), "in");
        for (WSFrameworkService service : services) {
            // Only the service whose own WSDL defines the Hi service processes the exchange.
            if (service.getServiceDefinition().getService(exchange.getService()) != null) {
                service.process(exchange);
            }
        }
        // Hi does not get the singleton's SOAP invoker, so greet finds no method and the exchange
        // ends in ERROR.
        assertEquals(ExchangeStatus.ERROR, exchange.getStatus());
        assertTrue(exchange.getError().getMessage(), exchange.getError().getMessage().contains("NO_METHOD_FOUND"));
    }
}
