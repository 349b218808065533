/*
 * Builds two client proxies for ItemsApi and drives the deployed Items service through them.
 * deploy configures a JBIClientDeployer with the framework's bundle context, Main as document
 * builder source, a BasicHeaders factory and Main's WSDL factory, then deploys against an empty
 * Application described under /api. fromFactoryBean configures a WinkClientFactoryBean with the
 * same bundle context, the target class and path /api. run adds, lists, labels and fetches items
 * on the first proxy, then gets and renames on the second.
 */
package com.ixroza.example;

import com.ixroza.jaxrs.wink.WinkClient;
import com.ixroza.jaxrs.wink.WinkClientFactoryBean;
import com.ixroza.jbi.jaxrs.deploy.JBIClientDeployer;
import com.ixroza.message.header.impl.BasicHeaders;

import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

/**
 * Client proxies for ItemsApi, one from JBIClientDeployer and one from WinkClientFactoryBean,
 * calling the deployed Items service over the bus and printing what comes back.
 */
public final class ClientDemo {
    private ClientDemo() {
    }

    /** A client deployed with JBIClientDeployer. */
    public static <T> T deploy(Main main, Class<T> type) throws Exception {
        JBIClientDeployer deployer = new JBIClientDeployer();
        deployer.setBundleContext(main.framework.getBundleContext());
        deployer.setDocumentBuilderSource(main);
        deployer.setHeadersFactory(BasicHeaders::new);
        deployer.setWsdlFactory(Main.wsdlFactory());
        // type.cast throws ClassCastException if the deployer's proxy is not a T.
        return type.cast(deployer.deploy(type, Main.application(new Application(), Map.of())));
    }

    /** A client made by WinkClientFactoryBean, as a Spring context would. */
    public static <T> T fromFactoryBean(Main main, Class<T> type) throws Exception {
        WinkClientFactoryBean factory = new WinkClientFactoryBean();
        factory.setBundleContext(main.framework.getBundleContext());
        factory.setTargetClass(type);
        factory.setPath("/api");
        factory.setHeadersFactory(BasicHeaders::new);
        // init runs after every setter, the order a Spring context keeps, and getObject is only
        // called after it.
        factory.init();
        return type.cast(factory.getObject());
    }

    /** Calls the Items service through both clients and prints what comes back. */
    public static void run(Main main) throws Exception {
        ItemsApi items = deploy(main, ItemsApi.class);
        // The same proxy is cast to WinkClient for its per-call methods, which throws
        // ClassCastException if the deployed proxy does not implement that interface.
        WinkClient client = (WinkClient)items;
        Item pen = new Item();
        pen.id = 1;
        pen.name = "pen";
        Response created = items.add(pen, null);
        System.out.println("client add: " + created.getStatus() + ", headers " + client.getResponseHeaders());
        client.setInHeader("X-Caller", "demo");
        // Prefix "p" keeps "pen", and the multi-line list is joined with " | " so it prints on one
        // line.
        System.out.println("client list: " + items.list("p", null, "abc", null, null).trim().replace("\n", " | "));
        client.clear();
        client.addRequestAttachment("note", new DataHandler("(attached)", "text/plain"));
        // With upper true and the item stored above, Items.label starts from "PEN" and appends a
        // space and each attachment's text, giving "PEN (attached)" once the attachment reaches
        // the service.
        DataSource label = items.label(1, true, null);
        System.out.println("client label: " + label.getContentType() + " " + new String(label.getInputStream().readAllBytes()));
        client.clear();
        try {
            // Id 99 was never added, so Items.get answers 404 and the proxy surfaces it as a
            // WebApplicationException.
            items.get(99);
        } catch (WebApplicationException e) {
            System.out.println("client get 99: WebApplicationException " + e.getResponse().getStatus());
        }
        ItemsApi bean = fromFactoryBean(main, ItemsApi.class);
        // Arguments are evaluated left to right, so this prints "pen, ink", and rename changes the
        // stored item for later calls.
        System.out.println("factory bean client get, rename: " + bean.get(1).name + ", " + bean.rename(1, "ink").name);
    }
}
