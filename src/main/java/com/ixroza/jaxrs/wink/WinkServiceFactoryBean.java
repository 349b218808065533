/*
 * Builds web-service components from a set of annotated resource instances and classes, publishes
 * each one in the OSGi service registry, and hands the result to Spring as an array. After the
 * setters run, init deploys each singleton and each class separately. For each, deploy asks a
 * composite JAX-RS/JAX-WS annotation parser to fill a fresh WSDL definition, then wraps it in a
 * WinkService that carries the WSDL, a WADL and invokers keyed by binding operation name. REST
 * invokers run requests through Wink handler chains, and SOAP invokers call whatever the target
 * field holds, so deploy reads state that init sets just before each call. The WSDL factory, XML
 * pools and builder sources are looked up in the bundle context first; the factory and both pools
 * have local fallbacks.
 */
package com.ixroza.jaxrs.wink;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.digev.fw.xml.util.DOMBuilderPool;
import com.digev.fw.xml.util.TransformerPool;
import com.digev.fw.xml.util.impl.DOMBuilderPoolImpl;
import com.digev.fw.xml.util.impl.TransformerPoolImpl;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.fw.xml.TransformerSource;
import com.ixroza.io.ByteArrayDataSource;
import com.ixroza.io.OpenByteArrayOutputStream;
import com.ixroza.jaxrs.annotations.Provider;
import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.ext.RuntimeDelegateImpl;
import com.ixroza.jbi.component.http.HttpBindingConstants;
import com.ixroza.jbi.component.wsf.WSFrameworkService;
import com.ixroza.jbi.jaxrs.deploy.DenormalizeMessageHandler;
import com.ixroza.jbi.jaxrs.deploy.PopulateExchangeResponseHandler;
import com.ixroza.jbi.jaxrs.deploy.PopulateExchangeStatusHandler;
import com.ixroza.jbi.jaxrs.deploy.RESTInvoker;
import com.ixroza.jbi.jaxrs.deploy.SOAPInvoker;
import com.ixroza.jbi.jaxrs.deploy.WinkService;
import com.ixroza.jbi.jaxrs.deploy.WinkService.Invoker;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext.PackageInfo;
import com.ixroza.jbi.jaxrs.wsdl.WSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.builder.CompositeWSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR181AnnotationsParser;
import com.ixroza.jbi.jaxrs.wsdl.builder.JSR311AnnotationsParser;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageMarshaller;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageUnmarshaller;
import com.ixroza.jbi.marshaling.wsdl.impl.WSDLMessageMarshallerImpl;
import com.ixroza.jbi.marshaling.wsdl.impl.WSDLMessageUnmarshallerImpl;
import com.ixroza.jbi.marshaling.wsdl.jaxrpc.JAXRPCMarshaller;
import com.ixroza.jbi.marshaling.wsdl.jaxrpc.JAXRPCUnmarshaller;
import com.ixroza.jbi.marshaling.xml.jaxb.JAXBMarshaller;
import com.ixroza.jbi.marshaling.xml.jaxb.JAXBUnmarshaller;
import com.ixroza.wsdl.impl.WSDLExtensibleInfo;
import com.ixroza.wsdl.impl.WSDLInspector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataSource;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.RuntimeDelegate;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.apache.wink.common.model.wadl.Application;
import org.apache.wink.common.model.wadl.WADLGenerator;
import org.apache.wink.server.handlers.Handler;
import org.apache.wink.server.handlers.RequestHandlersChain;
import org.apache.wink.server.handlers.ResponseHandlersChain;
import org.apache.wink.server.internal.DeploymentConfiguration;
import org.apache.wink.server.internal.handlers.CreateInvocationParametersHandler;
import org.apache.wink.server.internal.handlers.FindResourceMethodHandler;
import org.apache.wink.server.internal.handlers.FindRootResourceHandler;
import org.apache.wink.server.internal.handlers.InvokeMethodHandler;
import org.apache.wink.server.internal.handlers.PopulateErrorResponseHandler;
import org.apache.wink.server.internal.handlers.PopulateResponseMediaTypeHandler;
import org.apache.wink.server.internal.handlers.SearchResultHandler;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class WinkServiceFactoryBean
    implements
        BundleContextAware,
        FactoryBean,
        DisposableBean,
        BeanFactoryAware
{
    private static final Log log = Log.getLog(WinkServiceFactoryBean.class);
    
    /**
     * Registration property key under which registerService stores each component's endpoint name,
     * alongside a copy of serviceProperties.
     */
    private static final String SERVICE_NAME_PROP = "name";

    /**
     * Content type attached to the WADL data source produced by getWADL.
     */
    private static final String WADL_CONTENT_TYPE = "application/vnd.sun.wadl+xml";

    static {
        // force instance the Wink JAX-RS delegate
        RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
    }
    
    /**
     * Besides the configured value, init reassigns this to each non-provider singleton before
     * deploying it, and to null before deploying each class, because deploy builds SOAP invokers
     * only when it is non-null; after init it holds whatever the last deployment set.
     */
    private Object target;       // The targeted service component.
    private String targetName;   // The bean name of the targeted service component.
    /**
     * Extra OSGi registration properties; they are copied into a Hashtable for each registration,
     * so the map must hold no null keys or values.
     */
    private Map    serviceProperties;
    private BundleContext ctx;
    private BeanFactory beanFactory;

    /**
     * Passed to every deployed component as its management-required flag.
     */
    private boolean managed = false;

    /**
     * Root path for the JAX-RS parser, the RESTInvoker and WADL generation; only the parser
     * substitutes "/" when it is null.
     */
    private String basePath;
    /**
     * Root path for the JAX-WS parser, which uses "/" when it is null; read only when the
     * composite builder is first created.
     */
    private String soapPath;
    /**
     * Handed unchanged to WinkApplication.setProviders in init.
     */
    private String providers = "default";

    /**
     * Created lazily on the first buildWSDL call and reused for every later deployment of this
     * bean.
     */
    private WSDLBuilder builder;
    
    /**
     * The setters add to these sets rather than replace them, so repeated calls accumulate; init
     * also adds the target to singletons.
     */
    private Set<Object> singletons = new HashSet<Object>();
    private Set<Class<?>> classes = new HashSet<Class<?>>();

    /**
     * Every component deployed and registered by init; getObject returns them as an array.
     */
    private Set<WSFrameworkService> services = new HashSet<WSFrameworkService>();

    /**
     * Created by init and added to the Wink configuration of every REST invoker, so all components
     * share it.
     */
    private WinkApplication application;

    /**
     * Resolved lazily and then cached; a pool passed through its setter skips the registry lookup,
     * because the getters only look up while the field is null.
     */
    private TransformerPool  transformers;
    private DOMBuilderPool   builders;
    private DocumentBuilderSource builderSource;
    private TransformerSource transformerSource;
    
    public void setBundleContext(BundleContext ctx) {
        this.ctx = ctx;
    }
    
    public void setBasePath(String path) {
        this.basePath = path;
    }
    
    public void setSoapPath(String path) {
        this.soapPath = path;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public void setSingletons(Set<Object> singletons) {
        this.singletons.addAll(singletons);
    }

    public void setClasses(Set<Class<?>> classes) {
        this.classes.addAll(classes);
    }
    
    public void setProviders(String providers) {
        this.providers  = providers;
    }
    
    /**
     * Prefers a WSDLFactory published in the bundle context and falls back to
     * WSDLFactory.newInstance(). Nothing is cached, so each call repeats the lookup, and ctx must
     * already be set.
     */
    protected WSDLFactory getWSDLFactory() throws WSDLException {
        ServiceReference ref = ctx.getServiceReference(WSDLFactory.class.getName());
        if (ref != null ) {
            return (WSDLFactory)ctx.getService(ref);
        }
        return WSDLFactory.newInstance();
    }

    /**
     * Resolves once: the registry service first, then a local pool sized for one transformer per
     * resource. For example, 3 singletons and 2 classes give a maximum of 5 active with no idle
     * minimum. A reference whose service has gone returns null from getService, which also leads
     * to the fallback.
     */
    protected TransformerPool getTransformerPool() throws WSDLException {
        if (transformers == null) {
            ServiceReference ref = ctx.getServiceReference(TransformerPool.class.getName());
            
            if (ref != null) {
                transformers = (TransformerPool)ctx.getService(ref);
            }
            
            if (transformers == null) {
                TransformerPoolImpl impl = new TransformerPoolImpl();
                impl.setMaxActive(singletons.size() + classes.size());
                impl.setMinIdle(0);
                
                transformers = impl;
            }
        }
        return transformers;
    }
    
    /**
     * Same lookup-then-fallback scheme as getTransformerPool; createSOAPInvokers calls it twice,
     * and the cache makes both calls return the same pool.
     */
    protected DOMBuilderPool getDocumentBuilderPool() throws Exception
	{       
        if( builders == null )
        {
			ServiceReference ref = ctx.getServiceReference(DOMBuilderPool.class.getName());
			
			if( ref != null )
				builders = (DOMBuilderPool)ctx.getService(ref);
			
			if( builders == null ) {
	            builders = new DOMBuilderPoolImpl(1, 1, true, false);
			}
		}
		
		return builders;
	}
     
    /**
     * Unlike the pools, this has no fallback: it returns null when no TransformerSource is
     * registered. A null result is not cached, so later calls look again. The result is handed to
     * each RESTInvoker.
     */
    protected TransformerSource getTransformer() throws WSDLException {
        if (transformerSource == null) {
            ServiceReference ref = ctx.getServiceReference(TransformerSource.class.getName());
            
            if (ref != null) {
                transformerSource = (TransformerSource)ctx.getService(ref);
            }
        }
        
        return transformerSource;
    }
    
    /**
     * Blocks the calling thread until a DocumentBuilderSource service is registered, since a
     * timeout of 0 waits without limit. If the thread is interrupted, the method returns null and
     * leaves the field unset, so the next call waits again. The tracker is closed in every case.
     */
    protected DocumentBuilderSource getDocumentBuilder() {
        if (builderSource == null) {
            // wait for the tracker to see the service
            ServiceTracker tracker = new ServiceTracker(ctx, DocumentBuilderSource.class.getName(), null);
            
            tracker.open();
            
            try {
                builderSource = (DocumentBuilderSource)tracker.waitForService(0);
            }
            catch (InterruptedException ex) {
                // Ignore.
            }
            finally {
                tracker.close();
            }
        }
        
        return builderSource;
    }
    
    /**
     * Must run after the setters, and after setBeanFactory when a target bean name is used, and
     * before Spring first asks for the product. Singletons are deployed first, then each class on
     * its own; each call to deploy yields at most one component.
     */
    public void init() throws Exception {
        // setup the application that will be used to hold all the application-specific handlers
        application = new WinkApplication(classes, singletons);
        application.setProviders(providers);
        
        // add the additional target.
        if (targetName != null) {
            // A named target replaces any instance set through setTarget, and resolving it needs
            // the bean factory.
            target = beanFactory.getBean(targetName);
        }

        if (target != null) {
            // Adding the target to the set means it is deployed with the other singletons and
            // included in the WADL resources.
            singletons.add(target);
        }
        
        // compute the providers
        Set<Object> providers = getProviders(singletons);
        
        // first deploy the singletons
        for (Object singleton : singletons) {
            // Provider instances are not deployed as services; instead, the whole provider set is
            // attached to every component below. This local set shadows the providers string
            // field, which was already handed to the application. Only singletons are checked, so
            // entries in classes are always deployed.
            if (!providers.contains(singleton)) {
                // target needed by SOAP deployment
                target = singleton;
                
                // Each singleton gets its own WSDL definition and component; deploy returns null
                // when the parser produced no service.
                List<WSFrameworkService> services = deploy(Collections.singleton(singleton), Collections.EMPTY_SET);
                
                if (services != null && !services.isEmpty()) {
                    for (WSFrameworkService service : services) {
                        service.addProviders(providers);
                    }
                    
                    this.services.addAll(services);
                }
            }
        }
        
        // now deploy the per-request classes
        for (Class<?> cls : classes) {
            // Classes are deployed one at a time, giving one component per class, just as for
            // singletons.
            Set<Class<?>> param = new HashSet<Class<?> >();
            
            param.add(cls);
            
            // A class has no instance for SOAP deployment, so its service gets no SOAP invokers.
            target = null;
            
            List<WSFrameworkService> services = deploy(Collections.EMPTY_SET, param);
    
            if (services != null) {
                for (WSFrameworkService service : services) {
                    service.addProviders(providers);
                }
                this.services.addAll(services);
            }
        }    
    }
    
    /**
     * Picks the singletons whose runtime class carries the Provider annotation; returns an empty
     * set, never null, for null or empty input.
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
     * Builds a fresh WSDL definition for the given resources. If it contains at least one service,
     * this creates a WinkService named after that service's preferred port, attaches the
     * serialized WSDL, the WADL and the invokers, and registers it. Returns a one-element list, or
     * null when no service was generated. The SOAP side reads the target field, so callers set it
     * first.
     */
    protected List<WSFrameworkService> deploy(Set<Object> singletons, Set<Class<?>> classes) throws Exception {
        Definition wsdl = getWSDLFactory().newDefinition();
        ApplicationContext context = buildWSDL(singletons, classes, wsdl);
        
        WSDLInspector inspector = new WSDLInspector(wsdl);
        Service[] services = inspector.getServices();
        
        if (services != null && services.length > 0) {
            List<WSFrameworkService> result = new ArrayList<WSFrameworkService>();
            
            WinkService component = new WinkService();
            
            // Only the first service decides the endpoint name, which is also the registration
            // name property.
            component.setEndpointName(getEndpointName(inspector, services[0]));
            component.setServiceDefinition(wsdl);
            component.setBundleContext(ctx);
            component.setManagementRequired(managed);
            // The WADL describes every resource of this bean, not only the ones being deployed
            // here, and is null if generation failed.
            component.setWADLSource(getWADL());
            component.setWSDLSource(getWSDL(wsdl));
            
            // create the invokers for the endpoints
            Map<String, Invoker> rest = createRESTInvokers(wsdl, context);
            
            // Either map is null when the WSDL has no binding of that kind, and the SOAP map when
            // there is no target instance. A component can therefore carry only REST invokers,
            // only SOAP invokers, or both.
            if (rest != null) {
                component.addInvokers(rest);
            }
            
            Map<String, Invoker> soap = target == null ? null : createSOAPInvokers(wsdl, context);
            
            if (soap != null) {
                component.addInvokers(soap);
            }
            
            // Without a bundle context, registration is skipped, but the component is still
            // returned.
            registerService(component);
            result.add(component);
            
            return result;
        }
        
        return null;
    }
    
    /**
     * Joins the generated package names with colons, the context-path form JAXBContext.newInstance
     * accepts; for example, packages a.b and c.d give "a.b:c.d". Set iteration order decides the
     * order in the path. Returns null when the parser reported no packages. The parameter hides
     * the bundle-context field of the same name.
     */
    protected JAXBContext getJAXBContext(ApplicationContext ctx) throws JAXBException {
        // build the JAXB context based on the generated artifacts from the generator
        Set<PackageInfo> packages = ctx.getPackages();
        
        if (packages != null && !packages.isEmpty()) {
            StringBuffer list = new StringBuffer();
            
            for (PackageInfo pkg : packages) {
                if (list.length() > 0) {
                    list.append(':');
                }
                list.append(pkg.getName());
            }
            
            return JAXBContext.newInstance(list.toString(), Thread.currentThread().getContextClassLoader());
        }
        
        return null;
    }
    
    /**
     * Returns the first binding, in map iteration order, that carries a SOAP binding extension, or
     * null if none does.
     */
    protected Binding getSOAPBinding(Definition wsdl) {
        Map<QName, Binding> bindings = wsdl.getAllBindings();
        
        for (Binding binding : bindings.values()) {
            WSDLExtensibleInfo extensions = new WSDLExtensibleInfo(binding);
            
            SOAPBinding ext = (SOAPBinding)extensions.getElement(SOAPConstants.Q_ELEM_SOAP_BINDING);
                
            if (ext != null) {
                return binding;
            }
        }
        
        return null;
    }
    
    /**
     * Same search as getSOAPBinding, but for the HTTP binding extension; this binding decides
     * whether REST invokers are built.
     */
    protected Binding getRESTBinding(Definition wsdl) {
        Map<QName, Binding> bindings = wsdl.getAllBindings();
        
        for (Binding binding : bindings.values()) {
            WSDLExtensibleInfo extensions = new WSDLExtensibleInfo(binding);
            
            ExtensibilityElement ext = extensions.getElement(HttpBindingConstants.HTTP_BINDING_QNAME);
                
            if (ext != null) {
                return binding;
            }
        }
        
        return null;
     
    }
    
    /**
     * The composite builder is created once, using the paths as they stand at the first call, so
     * later changes to basePath or soapPath have no effect on it. Creating it may block in
     * getDocumentBuilder. Schema generation is switched off for both parsers.
     */
    protected ApplicationContext buildWSDL(Set<Object> singletons, Set<Class<?>> classes, Definition wsdl) throws Exception {
        if (builder == null) {
            // build the composite builder for this module
            JSR311AnnotationsParser jaxrs = new JSR311AnnotationsParser((basePath== null) ? "/" : basePath);
            
            jaxrs.setDocumentBuilder(getDocumentBuilder());
            jaxrs.setGenerateSchema(false);
            
            JSR181AnnotationsParser jaxws = new JSR181AnnotationsParser((soapPath == null) ? "/" : soapPath);
                    
            jaxws.setGenerateSchema(false);   
            
            builder = new CompositeWSDLBuilder(jaxrs, jaxws);
        }
        
        return builder.buildWSDL(singletons, classes, wsdl);
    }
    
    /**
     * Returns null without registering when there is no bundle context. Otherwise, the properties
     * are copied so that adding the name leaves the shared map unchanged; a null map is replaced
     * by an empty one and kept.
     */
    protected ServiceRegistration registerService(WSFrameworkService service) {
        if (ctx == null) {
            return null; // no service registry support.
        }
        
        // create a copy of the passed-in properties, since we want to add extra info.
        if (serviceProperties == null) {
            serviceProperties = new HashMap();
        }
        
        Dictionary props = new Hashtable(serviceProperties);
        
        // add the service name
        props.put(SERVICE_NAME_PROP, service.getEndpointName());
        
        // register the resolved service.
        return ctx.registerService(WSFrameworkService.class.getName(), service, props);
    }

    /**
     * Returns null when the WSDL has no HTTP binding or no service. Otherwise, one RESTInvoker
     * serves every operation of that binding, keyed by operation name. It is backed by a new Wink
     * deployment configuration holding the shared application.
     */
    protected Map<String, Invoker> createRESTInvokers(Definition wsdl, ApplicationContext context) throws WSDLException, JAXBException, URISyntaxException {
        Binding binding = getRESTBinding(wsdl);
        
        if (binding == null) {
            return null;
        }
        
        WSDLInspector inspector = new WSDLInspector(wsdl);
        Service[] services = inspector.getServices();
        
        if (services == null || services.length <= 0) {
            return null;
        }

        DeploymentConfiguration config = new DeploymentConfiguration();
        
        // init REST handler chains
        config.setRequestHandlersChain(initRequestHandlersChain(wsdl));
        config.setResponseHandlersChain(initResponseHandlersChain());
        config.setErrorHandlersChain(initErrorHandlersChain());
        config.setAlternateShortcutMap(new HashMap<String, String>());
        // The handler chains and shortcut map are set before init, and the application is added
        // only after init has run.
        config.init();
        config.addApplication(application, false);
        
        RESTInvoker invoker = new RESTInvoker(config, this.basePath);
        
        // May be null, since getTransformer has no fallback.
        invoker.setTransformer(getTransformer());
        
        Map<String, Invoker> result = new HashMap<String, Invoker>();
        
        // Every operation name maps to the same invoker instance; the map only records which
        // operations it answers.
        for (BindingOperation operation : (List<BindingOperation>) binding.getBindingOperations()) {
            result.put(operation.getName(), invoker);
        }

        return result;
    }
    
    /**
     * Returns null when the WSDL has no SOAP binding or no service. Otherwise, it builds a JAX-RPC
     * marshaller and unmarshaller that delegate to JAXB over the generated packages. One
     * SOAPInvoker on the current target then serves every operation of the binding.
     */
    protected Map<String, Invoker> createSOAPInvokers(Definition wsdl, ApplicationContext context) throws Exception {
        Binding binding = getSOAPBinding(wsdl);
        
        if (binding == null) {
            return null;
        }
        
        WSDLInspector inspector = new WSDLInspector(wsdl);
        Service[] services = inspector.getServices();
        
        if (services == null || services.length <= 0) {
            return null;
        }

        // A framework GException during setup is logged and rethrown as a FatalBeanException
        // naming the first service, which aborts init; other exceptions propagate unchanged.
        try {
            // configure the JAX-RPC marshal/unmarshaller
            JAXBContext jaxb = getJAXBContext(context);
            
            JAXRPCMarshaller jaxrpcMarshaller = new JAXRPCMarshaller();

            jaxrpcMarshaller.setDocumentBuilderPool(getDocumentBuilderPool());
            jaxrpcMarshaller.setNestedMarshaller(new JAXBMarshaller(jaxb));
            jaxrpcMarshaller.setWSDLDefinition(wsdl);
            
            WSDLMessageMarshaller localMarshaller = new WSDLMessageMarshallerImpl(jaxrpcMarshaller);
            
            ((WSDLMessageMarshallerImpl)localMarshaller).setDocumentBuilderPool(getDocumentBuilderPool());
            
            JAXRPCUnmarshaller jaxrpcUnmarshaller = new JAXRPCUnmarshaller();

            jaxrpcUnmarshaller.setNestedUnmarshaller(new JAXBUnmarshaller(jaxb));

            WSDLMessageUnmarshaller localUnmarshaller = new WSDLMessageUnmarshallerImpl(jaxrpcUnmarshaller); 
            
            // create the actual invoker
            SOAPInvoker invoker = new SOAPInvoker(target);
            
            invoker.setMarshaller(localMarshaller);
            invoker.setUnmarshaller(localUnmarshaller);
            invoker.setDefinition(wsdl);
    
            Map<String, Invoker> result = new HashMap<String, Invoker>();
            
            for (BindingOperation operation : (List<BindingOperation>) binding.getBindingOperations()) {
                result.put(operation.getName(), invoker);
            }
    
            return result;
        }
        catch (GException ex) {
            log.error(ex);
            throw new FatalBeanException("Could not create WSFService [" + services[0].getQName() +"]", ex);
        }
    }
    
    /**
     * With exactly one port, its name is used. With several, the first port in inspector order
     * whose HTTP address location has exactly the scheme "http" wins; "https" does not match.
     * Otherwise, including when there are no ports, a random name is made: "port" followed by a
     * UUID string. A location that is not a valid URI throws URISyntaxException, which escapes
     * deploy.
     */
    protected String getEndpointName(WSDLInspector inspector, Service service) throws URISyntaxException {
        Port[] ports = inspector.getPorts(service);
        
        if (ports != null && ports.length > 0) {
            if (ports.length == 1) {
                return ports[0].getName();
            }
            
            // look through the ports and find one that supports REST/HTTP
            for (Port port : ports) {
                WSDLExtensibleInfo exts = new WSDLExtensibleInfo(port);
                
                UnknownExtensibilityElement address = (UnknownExtensibilityElement)exts.getElement(HttpBindingConstants.PORT_ADDRESS_QNAME);
                
                if (address != null) {
                    // getAttributeNS returns an empty string rather than null when the attribute
                    // is absent; such a location, like a relative one, has no scheme and does not
                    // match.
                    String url = address.getElement().getAttributeNS("http://ixroza.com/wsdl/http", "location");
                    
                    if (url != null) {
                        URI uri = new URI(url);
                        
                        if ("http".equals(uri.getScheme())) {
                            return port.getName();
                        }
                    }
                }
            }
        }
        
        return "port" + UUID.randomUUID();
    }

    /**
     * Same selection as getEndpointName: a single port, else the first HTTP address with scheme
     * "http", else a random "port"-prefixed name.
     */
    protected String getRESTEndpointName(WSDLInspector inspector, Service service) throws URISyntaxException {
        Port[] ports = inspector.getPorts(service);
        
        if (ports != null && ports.length > 0) {
            if (ports.length == 1) {
                return ports[0].getName();
            }
            
            // look through the ports and find one that supports REST/HTTP
            for (Port port : ports) {
                WSDLExtensibleInfo exts = new WSDLExtensibleInfo(port);
                
                UnknownExtensibilityElement address = (UnknownExtensibilityElement)exts.getElement(HttpBindingConstants.PORT_ADDRESS_QNAME);
                
                if (address != null) {
                    String url = address.getElement().getAttributeNS("http://ixroza.com/wsdl/http", "location");
                    
                    if (url != null) {
                        URI uri = new URI(url);
                        
                        if ("http".equals(uri.getScheme())) {
                            return port.getName();
                        }
                    }
                }
            }
        }
        
        return "port" + UUID.randomUUID();
    }

    /**
     * Same selection as getEndpointName, but it matches a port's SOAP address location instead of
     * the HTTP one, and a null location URI is skipped.
     */
    protected String getSOAPEndpointName(WSDLInspector inspector, Service service) throws URISyntaxException {
        Port[] ports = inspector.getPorts(service);
        
        if (ports != null && ports.length > 0) {
            if (ports.length == 1) {
                return ports[0].getName();
            }
            
            // look through the ports and find one that supports SOAP/HTTP
            for (Port port : ports) {
                WSDLExtensibleInfo exts = new WSDLExtensibleInfo(port);
                
                SOAPAddress address = (SOAPAddress)exts.getElement(SOAPConstants.Q_ELEM_SOAP_ADDRESS);
                
                if (address != null) {
                    String url = address.getLocationURI();
                    
                    if (url != null) {
                        URI uri = new URI(url);
                        
                        if ("http".equals(uri.getScheme())) {
                            return port.getName();
                        }
                    }
                }
            }
        }
        
        return "port" + UUID.randomUUID();
    }
    
    /**
     * Every handler is initialized with the same properties, which turn on Wink's continued-search
     * policy. The denormalizing handler, built from this WSDL, runs first. Root-resource lookup
     * then precedes method lookup, which precedes parameter creation and invocation.
     */
    protected RequestHandlersChain initRequestHandlersChain(Definition wsdl) {
        Properties props = new Properties();
        
        props.put("wink.searchPolicyContinuedSearch", Boolean.TRUE.toString());
        
        RequestHandlersChain handlersChain = new RequestHandlersChain();
        
        handlersChain.addHandler(new DenormalizeMessageHandler(wsdl));
        handlersChain.addHandler(createHandler(SearchResultHandler.class, props));
        handlersChain.addHandler(createHandler(FindRootResourceHandler.class, props));
        handlersChain.addHandler(createHandler(FindResourceMethodHandler.class, props));
        handlersChain.addHandler(createHandler(CreateInvocationParametersHandler.class, props));
        handlersChain.addHandler(createHandler(InvokeMethodHandler.class, props));
        
        return handlersChain;
    }
    
    /**
     * Normal responses first set the exchange status, then the media type, and finally populate
     * the exchange response; each handler gets empty properties.
     */
    protected ResponseHandlersChain initResponseHandlersChain() {
        Properties props = new Properties();
    
        ResponseHandlersChain handlersChain = new ResponseHandlersChain();
        
        handlersChain.addHandler(createHandler(PopulateExchangeStatusHandler.class, props));
        handlersChain.addHandler(createHandler(PopulateResponseMediaTypeHandler.class, props));
        handlersChain.addHandler(createHandler(PopulateExchangeResponseHandler.class, props));
        
        return handlersChain;
    }
    
    /**
     * Error responses go through the error handler first, then follow the same steps as the normal
     * chain, with the media type handler switched into error mode.
     */
    protected ResponseHandlersChain initErrorHandlersChain() {
        Properties props = new Properties();
    
        ResponseHandlersChain handlersChain = new ResponseHandlersChain();
        
        handlersChain.addHandler(createHandler(PopulateErrorResponseHandler.class, props));
        handlersChain.addHandler(createHandler(PopulateExchangeStatusHandler.class, props));
        
        PopulateResponseMediaTypeHandler populateMediaTypeHandler = createHandler(PopulateResponseMediaTypeHandler.class, props);
        
        populateMediaTypeHandler.setErrorFlow(true);
        handlersChain.addHandler(populateMediaTypeHandler);
        handlersChain.addHandler(createHandler(PopulateExchangeResponseHandler.class, props));
        
        return handlersChain;
    }
    
    /**
     * Instantiates through the public no-argument constructor and calls init with the given
     * properties. Reflection failures are wrapped in the unchecked WebApplicationException, so
     * callers need no checked handling; exceptions thrown by init pass through.
     */
    protected <T extends Handler> T createHandler(Class<T> cls, Properties props) {
        try {
            T handler = cls.newInstance();
            
            handler.init(props);
            
            return handler;
        }
        catch (InstantiationException ex) {
            throw new WebApplicationException(ex);
        }
        catch (IllegalAccessException ex) {
            throw new WebApplicationException(ex);
        }
    }
    
    /**
     * Serializes the definition with a writer from getWSDLFactory and wraps the result as a
     * text/xml data source named wsdl. Passing the byte count limits the source to the bytes
     * actually written rather than the whole buffer capacity.
     */
    protected DataSource getWSDL(Definition wsdl) throws WSDLException {
        WSDLFactory factory = getWSDLFactory();
        WSDLWriter writer = factory.newWSDLWriter();
        
        OpenByteArrayOutputStream buffer = new OpenByteArrayOutputStream();
        
        writer.writeWSDL(wsdl, buffer);
        
        return new ByteArrayDataSource(buffer.getBuffer(), "text/xml", "wsdl", 0, buffer.getCount());
    }
    
    /**
     * Generates one WADL for every class and every singleton of this bean, so each deployed
     * component carries the same description. Any failure, errors included, is logged as a warning
     * and yields null. The thread's original context class loader is restored in every case.
     */
    protected DataSource getWADL() throws WSDLException, JAXBException {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        
        try {
            // set the context classloader to that of the current class so that JAXB
            // can find the description resources.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            
            Set<Class<?>> resources = new HashSet<Class<?>>();
            
            resources.addAll(classes);
            
            for (Object singleton : singletons) {
                resources.add(singleton.getClass());
            }
            // generate the model
            WADLGenerator generator = new WADLGenerator();
            
            // A null basePath is passed through here, unlike in buildWSDL.
            Application app = generator.generate(this.basePath, resources);
            
            JAXBContext context = JAXBContext.newInstance(Application.class);
            
            OpenByteArrayOutputStream buffer = new OpenByteArrayOutputStream();
    
            context.createMarshaller().marshal(app, buffer);
            
            return new ByteArrayDataSource(buffer.getBuffer(), WADL_CONTENT_TYPE, "wadl", 0, buffer.getCount());
        }
        catch (Throwable e) {
            log.warn("Error generating WADL [" + e.getLocalizedMessage() +"]");
        } 
        finally {
            Thread.currentThread().setContextClassLoader(original);

        }
        
        return null;
    }

    
    /**
     * Needed by init only when a target bean name is configured.
     */
    public void setBeanFactory(BeanFactory factory) throws BeansException {
        this.beanFactory = factory;
    }
    
    /**
     * Returns a new array of the components deployed so far, empty if init has not run. The order
     * follows HashSet iteration and is not fixed.
     */
    public Object getObject() throws Exception {
        return services.toArray(new WSFrameworkService[services.size()]);
    }
    
    public Class getObjectType() {
        return WSFrameworkService[].class;
    }
    
    /**
     * Spring keeps the first array it gets from getObject, so init must have run before the
     * product is first requested.
     */
    public boolean isSingleton() {
        return true;
    }
    
    /**
     * Replaced in init when setTargetBeanName was also used.
     */
    public void setTarget(Object target) {
        this.target = target;
    }

    public void setTargetBeanName(String targetBeanName) {
        this.targetName = targetBeanName;
    }
    
    /**
     * Stored by reference; registerService copies it for each registration.
     */
    public void setServiceProperties(Map serviceProperties) {
        this.serviceProperties = serviceProperties;
    }
    
    /**
     * A pool set here is used as is; getDocumentBuilderPool only looks one up while the field is
     * null.
     */
    public void setDocumentBuilderPool(DOMBuilderPool builders)
	{    
        this.builders = builders;
    }
    
    /**
     * As with the document builder pool, a pool set here stops getTransformerPool from looking one
     * up or building its own.
     */
    public void setTranformerPool(TransformerPool transformers) {
        this.transformers = transformers;
    }
    
    public void destroy() throws Exception {
    }
}
