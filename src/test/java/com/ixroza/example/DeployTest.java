/*
 * Checks what the example deploys into OSGi: the number of services, the ports and binding
 * operations in each registered WSDL, and the endpoint name chosen when port addresses have no
 * scheme. The helper registered looks up a WSFrameworkService by its name property, requires
 * exactly one match and requires it to be one of Main's services. The endpoint test builds a fresh
 * WSDL for Items and asks both JBIApplicationDeployer and WinkServiceFactoryBean for the name
 * through anonymous subclasses.
 */
package com.ixroza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroza.jaxrs.wink.WinkServiceFactoryBean;
import com.ixroza.jbi.component.wsf.WSFrameworkService;
import com.ixroza.jbi.jaxrs.deploy.JBIApplicationDeployer;
import com.ixroza.jbi.jaxrs.wsdl.builder.WSDLBuildersTest;
import com.ixroza.wsdl.impl.WSDLInspector;

import java.util.Arrays;
import java.util.Collections;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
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
        // Items is registered under the name of its http port.
        Definition items = registered("Items_rest_port_http").getServiceDefinition();
        Service rest = items.getService(new QName(NS, "Items"));
        // The port names are sorted before comparing, so the test does not depend on the order of
        // the port map.
        assertEquals(Arrays.asList("Items_rest_port_http", "Items_rest_port_https"), rest.getPorts().keySet().stream().sorted().toList());
        // The Items binding holds five operations; the Catalog soap binding holds two.
        assertEquals(5, rest.getPort("Items_rest_port_http").getBinding().getBindingOperations().size());
        Definition catalog = registered("Catalog").getServiceDefinition();
        assertEquals(2, catalog.getService(new QName(NS, "Catalog")).getPort("Catalog_soap_port_http")
                .getBinding().getBindingOperations().size());
    }

    @Test
    public void portAddressesWithoutSchemeNameNoEndpoint() throws Exception {
        Definition wsdl = WSDLFactory.newInstance().newDefinition();
        // The definition starts empty and is built from the Items class alone, with an empty first
        // set.
        WSDLBuildersTest.restParser("/api").buildWSDL(Collections.emptySet(), Collections.singleton(Items.class), wsdl);
        Service service = wsdl.getService(new QName(NS, "Items"));
        for (Object port : service.getPorts().values()) {
            // Each port's first extensibility element is taken as its address. Its location is
            // overwritten with /api, a path with no scheme.
            UnknownExtensibilityElement address = (UnknownExtensibilityElement)((Port)port).getExtensibilityElements().get(0);
            address.getElement().setAttributeNS("http://ixroza.com/wsdl/http", "shttp:location", "/api");
        }
        WSDLInspector inspector = new WSDLInspector(wsdl);
        String deployed = new JBIApplicationDeployer() {
            String name() throws Exception {
                return getEndpointName(inspector, service);
            }
        }.name();
        String fromBean = new WinkServiceFactoryBean() {
            String name() throws Exception {
                return getEndpointName(inspector, service);
            }
        }.name();
        // With scheme-less addresses, both deployers must return a name that starts with port.
        assertTrue(deployed, deployed.startsWith("port"));
        assertTrue(fromBean, fromBean.startsWith("port"));
    }

    private static WSFrameworkService registered(String name) throws Exception {
        BundleContext context = ExampleServer.MAIN.framework.getBundleContext();
        // The filter matches the name service property. Exactly one registration must carry it.
        ServiceReference<?>[] references = context.getServiceReferences(WSFrameworkService.class.getName(), "(name=" + name + ")");
        assertEquals(1, references.length);
        WSFrameworkService service = (WSFrameworkService)context.getService(references[0]);
        assertTrue(Arrays.asList(ExampleServer.MAIN.services).contains(service));
        return service;
    }
}
