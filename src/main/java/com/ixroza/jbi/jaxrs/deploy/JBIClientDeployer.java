/*
 * Builds a client proxy for a JAX-RS resource type by turning its annotations into a WSDL
 * definition and wrapping that definition in a JBI binding component registered as an OSGi
 * service. deploy drives the flow: buildWSDL fills a fresh definition from the factory, and the
 * first service and its first port are picked. A WSFrameworkInBC is then set up with the
 * marshaller pair, the security context and the provider singletons, and registered. The returned
 * dynamic proxy sends its calls to a WinkInvocationHandler that also gets a Wink providers
 * registry built from the application. The setters must run before deploy, since the WSDL factory,
 * document builder and fallback bundle context come only from them.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.jaxrs.annotations.Provider;
import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.jaxrs.deploy.ClientDeployer;
import com.ixroza.jaxrs.ext.RuntimeDelegateImpl;
import com.ixroza.jaxrs.wink.WinkClient;
import com.ixroza.jbi.component.wsf.WSFrameworkInBC;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR311AnnotationsParser;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageMarshaller;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageUnmarshaller;
import com.ixroza.lang.CompositeClassLoader;
import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessage;
import com.ixroza.message.header.HeadersFactory;
import com.ixroza.security.session.SecuritySessionContext;
import com.ixroza.wsdl.WSDLFactory;
import com.ixroza.wsdl.http.HttpPort;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.WSDLInspector;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.jbi.component.Component;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.RuntimeDelegate;
import javax.wsdl.Definition;
import javax.xml.transform.Source;

import org.apache.wink.common.internal.application.ApplicationValidator;
import org.apache.wink.common.internal.lifecycle.LifecycleManagersRegistry;
import org.apache.wink.common.internal.lifecycle.ScopeLifecycleManager;
import org.apache.wink.common.internal.registry.ProvidersRegistry;
import org.apache.wink.common.internal.registry.metadata.ProviderMetadataCollector;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;

public class JBIClientDeployer implements ClientDeployer, BundleContextAware {

    private static final Log log = Log.getLog(JBIClientDeployer.class);
    /**
     * Handed to every JSR311AnnotationsParser created in buildWSDL.
     */
    private DocumentBuilderSource builder;
    private WSDLFactory factory;
    /**
     * Fallback bundle context for the component registration, used only when the application has
     * no bundle of its own.
     */
    private BundleContext ctx;
    /**
     * Default security context, used when no application singleton is a SecuritySessionContext;
     * stays null if its setter was never called.
     */
    private SecuritySessionContext session;
    private HeadersFactory headersFactory;

    static {
        // register the custom JAX-RS runtime delegate
        RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
    }

    /**
     * Returns a proxy that implements both the given type and WinkClient, or null after a warning
     * when the WSDL has no service or the first service has no port; any further services and
     * ports are ignored.
     */
    public Object deploy(Class<?> type, ApplicationInfo application) throws Exception {

        Definition wsdl = factory.newDefinition();
        buildWSDL(type, wsdl, application);

        WSDLInspector inspector = new WSDLInspector(wsdl);
        HttpService[] services = inspector.getServices();
        if (services != null && services.length > 0) {
            HttpService service = services[0];
            HttpPort[] ports = service.getPorts();
            if (ports != null && ports.length > 0) {
                WSFrameworkInBC component = new WSFrameworkInBC();
                component.setSecurityContext(getSecurityContext(application));
                component.setWSDL4JServiceDescription(wsdl);
                component.setWSDLMarshaller(new WSDLMarshaller());
                component.setWSDLUnmarshaller(new WSDLUnmarshaller());
                // Only singletons whose own class carries the Provider annotation reach the
                // component; the handler below gets a separate registry chosen by Wink's provider
                // check.
                component.addProviders(getProviders(application.getApplication().getSingletons()));
                component.setNormalizationRequired(false);

                Dictionary props = new Hashtable();
                // The service name property is "Client:" plus the fully qualified name of the
                // type, for example "Client:com.example.Orders".
                props.put("name", "Client:" + type.getName());

                BundleContext context =ctx;

                // The application's own bundle context wins over the injected one, so the
                // component is registered under the application's bundle.
                if (application.getBundle() != null) {
                    context =application.getBundle().getBundleContext();
                }

                context.registerService(
                    Component.class.getName(),
                    component,
                    props);

                WinkInvocationHandler handler = new WinkInvocationHandler(component, service, ports[0]);
                handler.setHeadersFactory(headersFactory);
                handler.setProviders(initProviders(application));

                // Proxy.newProxyInstance needs every listed interface to be visible from the
                // loader, so the context loader, the deployer's loader and the type's loader are
                // combined, and they are consulted in that listed order.
                ClassLoader loader = new CompositeClassLoader(new ClassLoader[] {
                    Thread.currentThread().getContextClassLoader(),
                    this.getClass().getClassLoader(),
                    type.getClassLoader()});

                return Proxy.newProxyInstance(
                    loader,
                    new Class []
                    {type, WinkClient.class},
                    handler);
            } else {
                log.warn("No ports found for service [" + service.getName() + "]");
            }
        } else {
            log.warn("No services found in WSDL");
        }

        return null;
    }

    /**
     * The first singleton that is a SecuritySessionContext wins; with none, the injected session
     * is returned, which can be null.
     */
    protected SecuritySessionContext getSecurityContext(ApplicationInfo application) {
        for (Object singleton : application.getApplication().getSingletons()) {
            if (singleton instanceof SecuritySessionContext) {
                return (SecuritySessionContext) singleton;
            }
        }
        return session;
    }

    /**
     * Parses only the one given class, rooting paths at the application's base path or "/" when
     * that is null; returns the types gathered by the parser, or an empty array when it returns no
     * context.
     */
    protected Class[] buildWSDL(Class<?> clazz, Definition wsdl, ApplicationInfo application) throws Exception {
        Set<Class> types = new HashSet();

        JSR311AnnotationsParser parser = new JSR311AnnotationsParser(application.getBasePath() == null ? "/" : application.getBasePath());
        parser.setDocumentBuilder(builder);

        Set<Class<?>> classes = new HashSet<Class<?>>(Collections.singleton(clazz));

        // This local ctx is the parser's ApplicationContext and hides the bundle-context field of
        // the same name inside this method.
        ApplicationContext ctx = parser.buildWSDL(null, classes, wsdl);

        if (ctx != null) {
            types.addAll(ctx.getTypes());
        }


        return types.toArray(new Class[types.size()]);
    }

    /**
     * A null singleton set yields an empty set; the annotation is looked up on each singleton's
     * runtime class.
     */
    protected Set<Object> getProviders(Set<Object> singletons) {
        Set<Object> result = new HashSet<Object>();

        if (singletons != null) {
            for (Object provider : singletons) {
                if (provider.getClass().isAnnotationPresent(Provider.class)) {
                    result.add(provider);
                }
            }
        }

        return result;
    }

    /**
     * Builds a Wink registry with a scope lifecycle manager and a validator, wraps the
     * application's classes and singletons in a WinkApplication named "default", and adds each
     * singleton that ProviderMetadataCollector reports as a provider; the classes are passed into
     * the application, but only singletons are added here.
     */
    protected ProvidersRegistry initProviders(ApplicationInfo info) {

        LifecycleManagersRegistry registry = new LifecycleManagersRegistry();
        registry.addFactoryFactory(new ScopeLifecycleManager());

        ProvidersRegistry result = new ProvidersRegistry(registry, new ApplicationValidator());

        Set<Class<?>> classes = info.getApplication().getClasses();
        Set<Object> singletons = info.getApplication().getSingletons();

        Application application = new WinkApplication(classes, singletons, "default");

        for (Object obj : application.getSingletons()) {
            Class<?> cls = obj.getClass();

            if (ProviderMetadataCollector.isProvider(cls)) {
                result.addProvider(obj);
            }
        }

        return result;
    }

    public void setBundleContext(BundleContext ctx) {
        this.ctx = ctx;
    }

    public void setDocumentBuilderSource(DocumentBuilderSource builder) {
        this.builder = builder;
    }

    public void setWsdlFactory(WSDLFactory factory) {
        this.factory = factory;
    }

    public void setSecuritySession(SecuritySessionContext session) {
        this.session = session;
    }

    public void setHeadersFactory(HeadersFactory factory) {
        headersFactory = factory;
    }

    public static class WSDLMarshaller implements WSDLMessageMarshaller {

        /**
         * Returns null when the message has no parts. A single Source part becomes the message
         * content; otherwise named parts are added under their local names and unnamed Source
         * parts set the content, a later one replacing an earlier one. Example: an unnamed Source
         * plus a part named "id" give content set to the Source and one part "id".
         */
        public Message marshal(WSDLMessage message) throws GException {
            if (message.getParts() != null) {
                List<WSDLMessage.NamedPart> parts = message.getNamedParts();
                SimpleMessage msg = new SimpleMessage();

                if (parts.size() == 1 && parts.get(0).getPart() instanceof Source) {
                    msg.setContent((Source) parts.get(0).getPart());
                } else {
                    // named parts
                    for (WSDLMessage.NamedPart part : parts) {
                        if (part.getPartName() != null) {
                            msg.addPart(part.getPartName().getLocalPart(), part.getPart());
                        } else if (part.getPart() instanceof Source) {
                            msg.setContent((Source) part.getPart());
                        }
                    }
                }

                return msg;
            }

            return null;
        }
    }

    /**
     * Wraps the incoming content, when there is one, as the only part of the WSDL message.
     */
    private class WSDLUnmarshaller implements WSDLMessageUnmarshaller {

        /**
         * With null content the result is a WSDL message with no parts at all.
         */
        public WSDLMessage unmarshal(Message in) throws GException {

            WSDLMessage result = new WSDLMessage();

            if (in.getContent() != null) {
                result.addPart(in.getContent());
            }


            return result;
        }
    }

    public void undeploy(ApplicationInfo application) throws Exception {
    }
}
