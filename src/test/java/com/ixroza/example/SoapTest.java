/*
 * Posts SOAP 1.1 envelopes to the example server's /soap endpoint and checks a call with a string
 * argument, one with a bound item plus a string, and an unknown operation. call wraps each payload
 * in an envelope that declares the xsi and xs prefixes used by the payloads' xsi:type attributes.
 */
package com.ixroza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * J4: SOAP requests on the @WebService singleton run its @WebMethods with typed arguments.
 */
public class SoapTest {
    private static HttpResponse<String> call(String payload) throws Exception {
        return ExampleServer.send("POST", "/soap", "text/xml",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<s:Body>" + payload + "</s:Body></s:Envelope>");
    }

    @Test
    public void runsTheWebMethods() throws Exception {
        // Simple arguments are named parameter0, parameter1 and so on, with xsi:type giving their
        // type.
        HttpResponse<String> greet = call("<greet xmlns=\"urn:com.ixroza.example\">"
                + "<parameter0 xsi:type=\"xs:string\">Ann</parameter0></greet>");
        assertEquals(200, greet.statusCode());
        assertTrue(greet.body(), greet.body().contains(">Hello, Ann</"));

        // The item element is in no namespace while the wrapper uses the service namespace; the
        // string argument replaces the item's name.
        HttpResponse<String> relabel = call("<relabel xmlns=\"urn:com.ixroza.example\"><item xmlns=\"\"><id>1</id><name>pen</name></item>"
                + "<parameter1 xsi:type=\"xs:string\">ink</parameter1></relabel>");
        assertTrue(relabel.body(), relabel.body().contains("<name>ink</name>"));

        // weigh is not an operation of the service, so the reply is a 500 SOAP fault.
        HttpResponse<String> unknown = call("<weigh xmlns=\"urn:com.ixroza.example\"/>");
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("Fault"));
    }
}
