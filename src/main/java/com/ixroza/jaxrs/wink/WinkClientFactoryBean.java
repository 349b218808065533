/*
 * Builds a dynamic proxy client for a JAX-RS annotated interface. init() derives a WSDL
 * description from the interface's annotations, wires it into a WSFrameworkInBC component and
 * registers that component as an OSGi service. getObject() then builds, once, a proxy whose calls
 * go to a WinkInvocationHandler bound to the first service and port of that WSDL. The bundle
 * context and target class must be set before init(), and init() must run before getObject(),
 * which otherwise returns null.
 */
package com.ixroza.jaxrs.wink;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.jaxrs.annotations.Provider;
import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.ext.RuntimeDelegateImpl;
import com.ixroza.jbi.component.wsf.WSFrameworkInBC;
import com.ixroza.jbi.jaxrs.deploy.JBIClientDeployer;
import com.ixroza.jbi.jaxrs.deploy.WinkInvocationHandler;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
import com.ixroza.jbi.jaxrs.wsdl.WSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR311AnnotationsParser;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageMarshaller;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageUnmarshaller;
import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessage;
import com.ixroza.message.header.HeadersFactory;
import com.ixroza.security.session.SecuritySessionContext;
import com.ixroza.wsdl.http.HttpPort;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.WSDLInspector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.jbi.component.Component;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.RuntimeDelegate;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.transform.Source;

import org.apache.wink.common.internal.application.ApplicationValidator;
import org.apache.wink.common.internal.lifecycle.LifecycleManagersRegistry;
import org.apache.wink.common.internal.lifecycle.ScopeLifecycleManager;
import org.apache.wink.common.internal.registry.ProvidersRegistry;
import org.apache.wink.common.internal.registry.metadata.ProviderMetadataCollector;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class WinkClientFactoryBean implements BundleContextAware, FactoryBean,DisposableBean {

    private static final Log log = Log.getLog(WinkClientFactoryBean.class);
    
    private Class targetClass;

    private WSDLBuilder builder;

    private Definition wsdl;

    private Object client;

    private WSFrameworkInBC component;

    private String path;

    private BundleContext ctx;

    private String providers = "default";

    private Set<Object> singletons = new HashSet<Object>();

    private Set<Class<?>> classes = new HashSet<Class<?>>();
    
    /**
     * Static, so every instance shares the registry built by whichever instance calls
     * initProviders() first; later instances' classes, singletons and providers settings never
     * reach it.
     */
    private static ProvidersRegistry providerRegistry;
    
    private DocumentBuilderSource builderSource;

    private HeadersFactory headersFactory;
    
    static {
        // Installs the JAX-RS runtime delegate process-wide, once per class load, before any
        // instance exists.
        RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
    }

    public void setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
    }

    public void setProviders(String providers) {
        this.providers = providers;
    }

    /**
     * Adds to the set rather than replacing it, as setClasses does, so repeated calls accumulate;
     * a null argument makes addAll throw NullPointerException.
     */
    public void setSingletons(Set<Object> singletons) {
        this.singletons.addAll(singletons);
    }

    public void setClasses(Set<Class<?>> classes) {
      this.classes.addAll(classes);
    }

    public void setPath(String path) {
        this.path = path;
    }
    
    public void setDocumentBuilder(DocumentBuilderSource source) {
    	this.builderSource = source;
    }

    public void setHeadersFactory(HeadersFactory factory) {
        headersFactory = factory;
    }

    /**
     * Keeps only singletons whose class carries the Provider annotation; a null set gives an empty
     * result. For example, a Provider-annotated reader plus a plain bean yields just the reader.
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

    public void destroy() throws Exception {
    }
    
    /**
     * Order matters: the provider registry and WSDL must exist before the component is configured,
     * and the component is registered last, named for example Client:a.b.Orders for target class
     * a.b.Orders. A failure in any step stops before registration.
     */
    public void init() throws Exception {
    	initProviders();
        this.wsdl = getWSDLFactory().newDefinition();
        buildWSDL(targetClass, this.wsdl);           
        this.component = new WSFrameworkInBC();
        this.component.setSecurityContext(getSecurityContext());
        this.component.setWSDL4JServiceDescription(wsdl);
        this.component.setWSDLMarshaller(new JBIClientDeployer.WSDLMarshaller());
        this.component.setWSDLUnmarshaller(new WSDLUnmarshaller());
        this.component.addProviders(getProviders(singletons));
        this.component.setNormalizationRequired(false);
        Dictionary props = new Hashtable();
        props.put("name","Client:" + targetClass.getName());
        ctx.registerService(Component.class.getName(),this.component,props);        
    }



    /**
     * The proxy is built on the first successful call only. With no services or no ports nothing
     * is cached, so each later call logs the warning again and returns null.
     */
    public Object getObject() throws Exception {
        if (client == null && wsdl != null) {            
            WSDLInspector inspector = new WSDLInspector(this.component.getWSDL4JServiceDescription());
            HttpService[] services = inspector.getServices();
            if (services != null && services.length > 0) {
                HttpService service = services[0];
                HttpPort[] ports = service.getPorts();
                if (ports != null && ports.length > 0) {                  
                    WinkInvocationHandler handler = new WinkInvocationHandler(this.component, service, ports[0]);
                    handler.setProviders(providerRegistry);
                    handler.setHeadersFactory(headersFactory);
                    // Implementing both interfaces lets callers use the resource methods and also
                    // cast to WinkClient for request control.
                    client = Proxy.newProxyInstance(
                            targetClass.getClassLoader(),
                            new Class[] { targetClass, WinkClient.class }, handler);
                } else {
                    log.warn("No ports found for service [" + service.getName() + "]");
                }
            } else {
                log.warn("No services found in WSDL");
            }
        }
        return client;
    }


    public Class getObjectType() {
        return targetClass;
    }


    /**
     * Spring treats the returned proxy as one shared instance.
     */
    public boolean isSingleton() {
        return true;
    }

    public void setBundleContext(BundleContext ctx) {
        this.ctx = ctx;
    }

    /**
     * A source given through setDocumentBuilder wins; otherwise waitForService(0L) blocks with no
     * time limit until a DocumentBuilderSource service is registered. If the thread is interrupted
     * the wait ends and null is returned; the tracker is closed either way.
     */
    protected DocumentBuilderSource getDocumentBuilder() {
    	if (builderSource == null) {
    		ServiceTracker tracker = new ServiceTracker(ctx,DocumentBuilderSource.class.getName(),null);
    		tracker.open();
    		try {
    			builderSource = (DocumentBuilderSource) tracker.waitForService(0L);
    		} catch (InterruptedException ex) {
    		} finally {
    			tracker.close();
    		}
    	}
    	return builderSource;
    }
    
    /**
     * The parser is created once per bean, rooted at path, or "/" when none is set, and given the
     * document builder. Only the given class is parsed, and its WSDL is added to the passed
     * definition.
     */
    protected Class[] buildWSDL(Class<?> clazz,Definition wsdl) throws Exception {
        Set<Class> types =new HashSet<Class>();
        if (builder == null) {
            JSR311AnnotationsParser parser = new JSR311AnnotationsParser((path == null) ? "/" : path );
            parser.setDocumentBuilder(getDocumentBuilder());
            this.builder = parser;
        }
        Set<Class<?>> classes = new HashSet<Class<?>>(Collections.singleton(clazz));        
        // This local ctx is the parser's ApplicationContext and hides the bundle context field; a
        // null context gives an empty type array.
        ApplicationContext ctx = this.builder.buildWSDL(null, classes, wsdl);
        if(ctx!= null)
            types.addAll(ctx.getTypes());
        return types.toArray( new Class[types.size()]);
    }

    /**
     * The proxy looks up the security service on first use; while none is registered, equals and
     * hashCode answer for the proxy and every other call returns null.
     */
    protected SecuritySessionContext getSecurityContext() {
        return (SecuritySessionContext) Proxy.newProxyInstance(
                SecuritySessionContext.class.getClassLoader(),
                new Class[]{SecuritySessionContext.class},
                new LazyProxyInvocationHandler());
    }

    /**
     * Prefers a WSDLFactory registered in OSGi and falls back to the default implementation from
     * WSDLFactory.newInstance().
     */
    protected WSDLFactory getWSDLFactory() throws WSDLException {
        ServiceReference ref = ctx.getServiceReference(WSDLFactory.class.getName());
        if (ref != null) {
            return (WSDLFactory) ctx.getService(ref);
        }
        return WSDLFactory.newInstance();
    }
    
    /**
     * Builds the shared registry only while it is null, using a scope lifecycle manager. Of the
     * WinkApplication's singletons, only those that Wink's ProviderMetadataCollector recognises as
     * providers are added.
     */
    protected void initProviders() {
        if(providerRegistry == null) {
            LifecycleManagersRegistry registry = new LifecycleManagersRegistry();
            registry.addFactoryFactory(new ScopeLifecycleManager());
            providerRegistry = new  ProvidersRegistry(registry,new ApplicationValidator());
            Application application = new WinkApplication(classes,singletons,providers);
            for(Object obj : application.getSingletons()) {
                Class<?> cls = obj.getClass();
                if(ProviderMetadataCollector.isProvider(cls))
                    providerRegistry.addProvider(obj);
            }
        }
    }
    
    private class WSDLMarshaller implements  WSDLMessageMarshaller  {

        /**
         * Returns a message carrying the first Source among the parts; other part types are passed
         * over. Null comes back when there are no parts or no Source.
         */
        public Message marshal(WSDLMessage message) throws GException {
            if(message.getParts() !=null) {
                SimpleMessage msg = new SimpleMessage();
                for(Object part : message.getParts()) {
                    if(part instanceof Source) {
                        msg.setContent((Source)part);
                        return msg;
                    }
                }  
            }
            return null;
        }        
    }
    
    private class WSDLUnmarshaller implements  WSDLMessageUnmarshaller   {
        
        /**
         * Wraps the message content as the single part; null content gives a WSDLMessage with no
         * parts.
         */
        public WSDLMessage unmarshal(Message in) throws GException {
            WSDLMessage result = new WSDLMessage();
            if(in.getContent()!=null)
                result.addPart(in.getContent());
            return result;            
        }         
    }
    
    private class LazyProxyInvocationHandler implements InvocationHandler {
        
        /**
         * Cached once found. While still null, every call repeats the OSGi lookup, and with no
         * bundle context no lookup is made.
         */
        private Object service;
        
        protected Object getService() {
            if(ctx!= null && service == null) {
                ServiceReference ref = ctx.getServiceReference(SecuritySessionContext.class.getName());
                if(ref != null)
                    service = ctx.getService(ref);
            }
            return service;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object svc = getService();
            if(svc != null) {
                try {
                    return method.invoke(svc, args);
                } catch (InvocationTargetException e) {
                    // Unwraps reflection's wrapper so callers see the service's own exception.
                    throw e.getCause();
                }
            }
            // Without the service, equals and hashCode answer for the proxy itself: a primitive
            // result cannot be null.
            else if(method.getName().equals("equals"))
                return proxy == args[0];
            else if(method.getName().equals("hashCode"))
                return System.identityHashCode(proxy);
            else 
                return null;
        }        
    }
}
