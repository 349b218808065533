/*
 * Fetches generated documents over HTTP from the running example: the Items WSDL and WADL through
 * the wsdl and wadl query on its address, and the Catalog WSDL under /soap. Each assertion checks
 * for a marker in the body and prints the whole body when it fails.
 */
package com.ixroza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * J3: "?wsdl" and "?wadl" on a service's address give its generated documents.
 */
public class DocumentsTest {
    @Test
    public void servesTheWSDLAndWADL() throws Exception {
        HttpResponse<String> wsdl = ExampleServer.send("GET", "/api/items?wsdl", null, null);
        assertEquals("text/xml", wsdl.headers().firstValue("Content-Type").get());
        assertTrue(wsdl.body(), wsdl.body().contains("shttp:address") && wsdl.body().contains("name=\"Items\""));

        HttpResponse<String> wadl = ExampleServer.send("GET", "/api/items?wadl", null, null);
        assertEquals("application/vnd.sun.wadl+xml", wadl.headers().firstValue("Content-Type").get());
        assertTrue(wadl.body(), wadl.body().contains("items"));

        // The SOAP path serves the Catalog WSDL, whose port carries a soap:address rather than an
        // shttp one.
        HttpResponse<String> soap = ExampleServer.send("GET", "/soap?wsdl", null, null);
        assertTrue(soap.body(), soap.body().contains("Catalog_soap_port_http") && soap.body().contains("soap:address"));
    }
}
