/*
 * Starts an embedded Felix framework, opens a BusRouter on its bundle context and starts an HTTP
 * binding over that router. It then registers itself as DocumentBuilderSource and
 * TransformerSource, along with a one-builder DOM pool and a BasicHeaders factory, as OSGi
 * services. Next it deploys Items and a Catalog instance through JBIApplicationDeployer under
 * /api, with SOAP under /soap, and Forms through SpringDemo. The steps run in order inside the
 * constructor, so the public fields are set once it returns. main runs the client demo, prints the
 * URLs and blocks until the framework stops.
 */
package com.ixroza.example;

import com.digev.fw.xml.util.DOMBuilderPool;
import com.digev.fw.xml.util.impl.DOMBuilderPoolImpl;
import com.ixroza.bus.stub.BusHttpBinding;
import com.ixroza.bus.stub.BusRouter;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.fw.xml.TransformerSource;
import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.jbi.component.wsf.WSFrameworkService;
import com.ixroza.jbi.jaxrs.deploy.JBIApplicationDeployer;
import com.ixroza.message.header.HeadersFactory;
import com.ixroza.message.header.impl.BasicHeaders;
import com.ixroza.wsdl.WSDLFactory;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The start, doing the host's part: embeds Felix, starts the bus stand-in, supplies the host's
 * services and deploys the sample application under /api (its SOAP service under /soap).
 */
public class Main implements DocumentBuilderSource, TransformerSource {
    public final Framework framework;
    public final BusHttpBinding http;
    public final WSFrameworkService[] services;
    public final WSFrameworkService[] springServices;

    public Main() throws Exception {
        // Storage lives in target/felix and is cleaned on the framework's first init, so bundles
        // cached by an earlier run are dropped.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        // The framework is started before getBundleContext, since an OSGi framework has no bundle
        // context before it is initialised.
        framework.start();
        BundleContext context = framework.getBundleContext();
        BusRouter router = new BusRouter(context);
        router.open();
        http = new BusHttpBinding(router);
        http.start();

        // Arguments are one builder created up front, a maximum of one, namespace aware and not
        // validating, so concurrent users of the pool wait for that single builder.
        DOMBuilderPool pool = new DOMBuilderPoolImpl(1, 1, true, false);
        HeadersFactory headers = BasicHeaders::new;
        // Registered with no service properties, under the interface names that lookups use.
        context.registerService(DocumentBuilderSource.class.getName(), this, null);
        context.registerService(TransformerSource.class.getName(), this, null);
        context.registerService(DOMBuilderPool.class.getName(), pool, null);
        context.registerService(HeadersFactory.class.getName(), headers, null);

        JBIApplicationDeployer deployer = new JBIApplicationDeployer();
        deployer.setBundleContext(context);
        deployer.setDocumentBuilderSource(this);
        deployer.setTransformerSource(this);
        deployer.setDocumentBuilderPool(pool);
        deployer.setWsdlFactory(wsdlFactory());
        Application application = new WinkApplication(Set.of(Items.class), Set.of(new Catalog()), "default");
        // The deployer's result is cast to WSFrameworkService[], and the property puts the SOAP
        // endpoint at /soap.
        services = (WSFrameworkService[])deployer.deploy(
                application(application, Map.of("com.ixroza.jaxrs.deploy.soap.path", "/soap")));
        // The Spring-style deployment of Forms under /spring comes after the main application.
        springServices = SpringDemo.deploy(context);
    }

    /** The host's WSDL factory, over wsdl4j's. */
    static WSDLFactory wsdlFactory() throws WSDLException {
        // newInstance throws WSDLException when no wsdl4j implementation is found; both methods of
        // the wrapper delegate to this single factory.
        javax.wsdl.factory.WSDLFactory wsdl = javax.wsdl.factory.WSDLFactory.newInstance();
        return new WSDLFactory() {
            public Definition newDefinition() {
                return wsdl.newDefinition();
            }

            public WSDLWriter newWSDLWriter() {
                return wsdl.newWSDLWriter();
            }
        };
    }

    /** An application deployed under /api, as the host describes it. */
    static ApplicationInfo application(Application application, Map<String, String> properties) {
        // The description is fixed: base path /api, a null bundle and context path, and the given
        // properties map returned as is.
        return new ApplicationInfo() {
            public Application getApplication() {
                return application;
            }

            public Bundle getBundle() {
                return null;
            }

            public String getBasePath() {
                return "/api";
            }

            public String getContextPath() {
                return null;
            }

            public Map<String, String> getProperties() {
                return properties;
            }
        };
    }

    public DocumentBuilder getDocumentBuilder() {
        try {
            // A fresh namespace-aware builder is made on every call, unlike the pooled one.
            // Checked exceptions are wrapped because the interface method declares none.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Transformer getTransformer() {
        try {
            // A transformer made without a stylesheet copies its source to its result unchanged.
            return TransformerFactory.newInstance().newTransformer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main();
        // The client demo runs before the URLs are printed, so any exception it throws ends main
        // early.
        ClientDemo.run(main);
        String url = "http://127.0.0.1:" + main.http.getPort();
        System.out.println("REST: " + url + "/api/items  (WSDL: ?wsdl, WADL: ?wadl)");
        System.out.println("SOAP: " + url + "/soap  (WSDL: " + url + "/soap?wsdl)");
        System.out.println("Spring: " + url + "/spring/forms/login, /upload, /stream  (WSDL: ?wsdl, WADL: ?wadl)");
        System.out.println("Serving until stopped (Ctrl-C).");
        // A timeout of 0 waits with no limit.
        main.framework.waitForStop(0);
    }
}
