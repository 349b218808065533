package com.ixroza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroza.jbi.component.wsf.WSFrameworkService;

import java.util.Arrays;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * J1: deploying the example registers one service per resource in OSGi, under its name, each with
 * its own WSDL.
 */
public class DeployTest {
    private static final String NS = "urn:com.ixroza.example";

    @Test
    public void registersOneServicePerResourceWithItsWSDL() throws Exception {
        assertEquals(2, ExampleServer.MAIN.services.length);
        Definition items = registered("Items_rest_port_http").getServiceDefinition();
        Service rest = items.getService(new QName(NS, "Items"));
        assertEquals(Arrays.asList("Items_rest_port_http", "Items_rest_port_https"), rest.getPorts().keySet().stream().sorted().toList());
        assertEquals(5, rest.getPort("Items_rest_port_http").getBinding().getBindingOperations().size());
        Definition catalog = registered("Catalog").getServiceDefinition();
        assertEquals(2, catalog.getService(new QName(NS, "Catalog")).getPort("Catalog_soap_port_http")
                .getBinding().getBindingOperations().size());
    }

    private static WSFrameworkService registered(String name) throws Exception {
        BundleContext context = ExampleServer.MAIN.framework.getBundleContext();
        ServiceReference<?>[] references = context.getServiceReferences(WSFrameworkService.class.getName(), "(name=" + name + ")");
        assertEquals(1, references.length);
        WSFrameworkService service = (WSFrameworkService)context.getService(references[0]);
        assertTrue(Arrays.asList(ExampleServer.MAIN.services).contains(service));
        return service;
    }
}
