/*
 * Deploys a JAX-RS application by building a separate WSDL definition for each resource: each
 * singleton that is not a provider, and each registered class. Each definition becomes a
 * WinkService, which is then registered as an OSGi service. buildWSDL fills a definition from
 * JSR-311 annotations, and also from JSR-181 annotations when a SOAP path property is set.
 * doDeploy then names the endpoint, attaches generated WADL and WSDL documents, and maps binding
 * operation names to invokers. REST invokers run a Wink deployment whose request chain starts with
 * DenormalizeMessageHandler. SOAP invokers are made only for singletons, through JAXB-backed
 * marshallers. The setters must inject the WSDL factory and the XML sources before deploy runs.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.log.Log;
import com.digev.fw.xml.util.DOMBuilderPool;
import com.digev.fw.xml.util.TransformerPool;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.fw.xml.TransformerSource;
import com.ixroza.io.ByteArrayDataSource;
import com.ixroza.io.OpenByteArrayOutputStream;
import com.ixroza.jaxrs.annotations.Provider;
import com.ixroza.jaxrs.annotations.ServiceName;
import com.ixroza.jaxrs.deploy.ApplicationDeployer;
import com.ixroza.jaxrs.deploy.ApplicationInfo;
import com.ixroza.jaxrs.ext.RuntimeDelegateImpl;
import com.ixroza.jbi.component.http.HttpBindingConstants;
import com.ixroza.jbi.component.wsf.WSFrameworkService;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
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
import com.ixroza.wsdl.WSDLFactory;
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
import javax.wsdl.xml.WSDLWriter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.apache.wink.common.internal.registry.metadata.ProviderMetadataCollector;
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
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.FatalBeanException;

public class JBIApplicationDeployer implements ApplicationDeployer, BundleContextAware {
    
	private static final Log log = Log.getLog(JBIApplicationDeployer.class);
	
	private static final String WADL_CONTENT_TYPE = "application/vnd.sun.wadl+xml";
	
	/**
	 * Registration key for the service name; it overwrites any "name" entry copied from the
	 * application properties.
	 */
	private static final String SERVICE_NAME_PROP = "name";
	
    static {
        // Initialize JSR-311 API 
        RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
    }
    
    /**
     * Passed to the JAX-RPC and WSDL message marshallers built for SOAP invokers.
     */
    private DOMBuilderPool builders;
    /**
     * Given to the JSR-311 parser when it builds a WSDL.
     */
    private DocumentBuilderSource builder;
    
    private TransformerPool transformers;
    /**
     * Given to every RESTInvoker.
     */
    private TransformerSource transformer;
    
    /**
     * Creates each new definition and the writer for the WSDL document, so it must be set before
     * deploy.
     */
    private WSDLFactory factory;
    
    /**
     * Fallback bundle context, used when the application has no bundle of its own; if both are
     * missing, nothing is registered.
     */
    private BundleContext ctx;
    
	public Object deploy(ApplicationInfo application) throws Exception {
		
		List<WSFrameworkService> result = new ArrayList<>();
		
		Set<Object> singletons = application.getApplication().getSingletons();
		Set<Class<?>> classes = application.getApplication().getClasses();
		
		Set<Object> providers = getProviders(singletons);
		
		for (Object singleton : singletons) {
			
			// Skips singletons carrying the provider annotation and also those that Wink's own
			// metadata collector recognises as providers.
			if (!providers.contains(singleton) && !ProviderMetadataCollector.isProvider(singleton.getClass())) {
				
				WSFrameworkService service = deploySingleton(application, singleton);
				if (service!=null) {
					
					service.addProviders(providers);
					result.add(service);
				}
			}
		}
		
		for (Class<?> cls : classes) {
			
			WSFrameworkService service = deployClass(application, cls);
			if (service!=null) {
				
				service.addProviders(providers);
				result.add(service);
			}
		}
		
		return result.toArray(new WSFrameworkService[result.size()]);
	}

	public void undeploy(ApplicationInfo application) throws Exception {
		
	}
	
	/**
	 * Matches only on the annotation of the runtime class; null input yields an empty set.
	 */
	protected Set<Object> getProviders(Set<Object> singletons) {
		
		Set<Object> result = new HashSet<>();
		
		if (singletons!=null) {
			
			for (Object provider : singletons) {
			
				if (provider.getClass().isAnnotationPresent(Provider.class)) {
				
					result.add(provider);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The WADL covers every class and singleton in the application, not only the resource being
	 * deployed, so each service carries the same application-wide WADL. The context class loader
	 * is switched to this class's loader for generation and is restored in finally. Any Throwable
	 * is logged and null is returned, so deployment goes on without a WADL.
	 */
	protected DataSource getWADL(ApplicationInfo application) throws WSDLException, JAXBException {
		
		ClassLoader original = Thread.currentThread().getContextClassLoader(); 
		
		try {
			
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			
			Set<Object> singletons = application.getApplication().getSingletons();
			Set<Class<?>> classes = application.getApplication().getClasses();
			
			Set<Class<?>> resources = new HashSet<>();
			resources.addAll(classes);
			
			for (Object singleton : singletons) {
				
				resources.add(singleton.getClass());
			}

			WADLGenerator generator = new WADLGenerator();
			
			Application app = generator.generate(getPath(application), resources);
			
			JAXBContext context = JAXBContext.newInstance(Application.class);
			
			OpenByteArrayOutputStream buffer = new OpenByteArrayOutputStream();
			context.createMarshaller().marshal(app, buffer);

			// The open buffer may be larger than what was written, so offset 0 and getCount()
			// bound the data to the marshalled bytes.
			return new ByteArrayDataSource(buffer.getBuffer(), WADL_CONTENT_TYPE, "wadl", 0, buffer.getCount());
			
		} catch (Throwable e) {
			
			log.warn("Error generating WADL ["+e.getLocalizedMessage()+"]");
			
		} finally {
			
			Thread.currentThread().setContextClassLoader(original);
		}
		
		return null;
	}
	
	/**
	 * Serializes the definition with the factory's writer into an in-memory text/xml source.
	 */
	protected DataSource getWSDL(Definition wsdl) throws WSDLException {
		
		WSDLWriter writer = factory.newWSDLWriter();
		
		OpenByteArrayOutputStream buffer = new OpenByteArrayOutputStream();
		
		writer.writeWSDL(wsdl, buffer);
		
		return new ByteArrayDataSource(buffer.getBuffer(), "text/xml", "wsdl", 0, buffer.getCount());
	}
	
	protected WSFrameworkService deploySingleton(ApplicationInfo application, Object target) throws Exception {
		
		Definition wsdl = factory.newDefinition();
		
		ApplicationContext context = buildWSDL(Collections.singleton(target), 
				Collections.EMPTY_SET, 
				application, 
				wsdl);
		
		return doDeploy(application, context, wsdl, target);
	}

	/**
	 * Target is null here, so no SOAP invokers are made and the service is named after its
	 * endpoint.
	 */
	protected WSFrameworkService deployClass(ApplicationInfo application, Class<?> target) throws Exception {
		
		Definition wsdl = factory.newDefinition();
		
		Set<Class<?>> classes = new HashSet<>();
		classes.add(target);
		
		ApplicationContext context = buildWSDL(Collections.EMPTY_SET,
				classes, 
				application, 
				wsdl);
		
		return doDeploy(application, context, wsdl, null);
	}

	/**
	 * Returns null without registering anything when the built WSDL has no service; otherwise only
	 * the first service is used.
	 */
	protected WSFrameworkService doDeploy(ApplicationInfo application, 
			ApplicationContext context,
			Definition wsdl,
			Object target) throws Exception {
		
		WSDLInspector inspector = new WSDLInspector(wsdl);
		
		Service[] services = inspector.getServices();
		if ((services!=null) && (services.length>0)) {

			// The application's own bundle context takes precedence over the injected one, the
			// same rule registerService applies.
			BundleContext bundleContext = ctx;

			if (application.getBundle() != null) {

				bundleContext = application.getBundle().getBundleContext();
			}

			WinkService component = new WinkService();
			component.setEndpointName(getEndpointName(inspector, services[0]));

			component.setServiceDefinition(wsdl);
			component.setBundleContext(bundleContext);
			component.setManagementRequired(true);

			component.setWADLSource(getWADL(application));
			component.setWSDLSource(getWSDL(wsdl));
			
			// REST invokers are added before SOAP ones; each map is keyed by binding operation
			// name.
			Map<String, WinkService.Invoker> rest = createRESTInvokers(application, 
					context, 
					wsdl);

			if (rest!=null) {

				component.addInvokers(rest);
			}

			if (target!=null) {

				Map<String, WinkService.Invoker> soap = createSOAPInvokers(wsdl,
						context,
						target);

				if (soap!=null) {

					component.addInvokers(soap);
				}
			}

			registerService(application, component, target);

			return component;
		}
		
		return null;
	}
	
	/**
	 * Builds with JSR-311 alone by default. The "com.ixroza.jaxrs.deploy.soap.path" property adds
	 * a JSR-181 parser rooted at that path. Schema generation is off for both parsers.
	 */
	protected ApplicationContext buildWSDL(Set<Object> singletons,
			Set<Class<?>> classes, 
			ApplicationInfo info,
			Definition wsdl) throws Exception {
		
		String path = getPath(info);

		// A null application path falls back to the root, so JAX-RS paths resolve against "/".
		JSR311AnnotationsParser jaxrs = new JSR311AnnotationsParser(path==null ? "/" : path);
		
		jaxrs.setDocumentBuilder(this.builder);
		jaxrs.setGenerateSchema(false);
		
		WSDLBuilder builder = new CompositeWSDLBuilder(jaxrs);
		
		String soapPath = info.getProperties()==null ? null : (String)info.getProperties().get("com.ixroza.jaxrs.deploy.soap.path");
		if (soapPath!=null) {
			
			JSR181AnnotationsParser jaxws = new JSR181AnnotationsParser(soapPath);
			
			jaxws.setGenerateSchema(false);
			
			builder = new CompositeWSDLBuilder(jaxrs, jaxws);
		}
				
		return builder.buildWSDL(singletons, 
				classes, 
				wsdl);
	}
	
	/**
	 * Returns null when no binding carries the HTTP binding extension or the WSDL has no service.
	 * Handler chains and the shortcut map are set before init(), and the application is added
	 * after it.
	 */
	protected Map<String, WinkService.Invoker> createRESTInvokers(ApplicationInfo application,
			ApplicationContext context, 
			Definition wsdl) throws WSDLException, JAXBException, URISyntaxException {
		
		Binding binding = getRESTBinding(wsdl);
		if (binding==null) {
			
			return null;
		}
		
		WSDLInspector inspector = new WSDLInspector(wsdl);
		
		Service[] services = inspector.getServices();
		if ((services!=null) && (services.length>0)) {
			
			DeploymentConfiguration config = new DeploymentConfiguration();
			
			config.setRequestHandlersChain(initRequestHandlersChain(wsdl));
			config.setResponseHandlersChain(initResponseHandlersChain());
			config.setErrorHandlersChain(initErrorHandlersChain());						
			config.setAlternateShortcutMap(new HashMap<String, String>());			
			config.init();
			
			config.addApplication(application.getApplication(), false);

			RESTInvoker invoker = new RESTInvoker(config, getPath(application));
			invoker.setTransformer(transformer);
			
			Map<String, WinkService.Invoker> result = new HashMap<>();
			
		    // Every REST operation maps to the same invoker; the request handler chain, not this
		    // map, selects the resource method.
		    for (BindingOperation operation : (List<BindingOperation>) binding.getBindingOperations()) {

		    	result.put(operation.getName(), invoker);
		    }
		    
		    return result;
		}
		
		return null;
	}
	
	/**
	 * Returns null when there is no SOAP binding or no service. Any setup failure is logged and
	 * rethrown as FatalBeanException naming the first service's QName, which aborts the deploy.
	 */
	protected Map<String, WinkService.Invoker> createSOAPInvokers(Definition wsdl,
			ApplicationContext context,
			Object target) throws Exception {
		
		Binding binding = getSOAPBinding(wsdl);
		if (binding==null) {
			
			return null;
		}
		
		WSDLInspector inspector = new WSDLInspector(wsdl);
		
		Service[] services = inspector.getServices();
		if ((services!=null) && (services.length>0)) {
			
			try {
			
				// ============ Initialize Marshaller
				JAXBContext jaxb = getJAXBContext(context);

				JAXRPCMarshaller jaxrpcMarshaller = new JAXRPCMarshaller();
				jaxrpcMarshaller.setDocumentBuilderPool(builders);
				jaxrpcMarshaller.setNestedMarshaller(new JAXBMarshaller(jaxb));
				jaxrpcMarshaller.setWSDLDefinition(wsdl);

				WSDLMessageMarshaller localMarshaller = new WSDLMessageMarshallerImpl(jaxrpcMarshaller);
				((WSDLMessageMarshallerImpl)localMarshaller).setDocumentBuilderPool(builders);

				// ============ Initialize Unmarshaller
				JAXRPCUnmarshaller jaxrpcUnmarshaller = new JAXRPCUnmarshaller();
				jaxrpcUnmarshaller.setNestedUnmarshaller(new JAXBUnmarshaller(jaxb));
				
				WSDLMessageUnmarshaller localUnmarshaller = new WSDLMessageUnmarshallerImpl(jaxrpcUnmarshaller);

				// ============ Initialize Service
				SOAPInvoker invoker = new SOAPInvoker(target);
				invoker.setMarshaller(localMarshaller);
				invoker.setUnmarshaller(localUnmarshaller);
				invoker.setDefinition(wsdl);

				// ============ Build operations table
				Map<String, WinkService.Invoker> result = new HashMap<>();
				
			    for (BindingOperation operation : (List<BindingOperation>) binding.getBindingOperations()) {

			    	result.put(operation.getName(), invoker);
			    }
			    
			    return result;
			    
			} catch (Exception e) {
				
				log.error(e);
				
				throw new FatalBeanException("Could not create WSFService [" 
							+ services[0].getQName()
							+ "]", e);
			}
		}
		
		return null;
	}

	/**
	 * Joins context path and base path, adding a slash only when neither side supplies one, then
	 * normalizes the result. Example: "/ctx" and "api" give "/ctx/api"; "/ctx/" and "../api" give
	 * "/api". When one side is null, the other is returned as is, without normalization, and it
	 * may itself be null.
	 */
	protected String getPath(ApplicationInfo info) throws URISyntaxException {
		
		if (info.getContextPath()==null) {
			
			return info.getBasePath();
		}

		if (info.getBasePath()==null)  {
			
			return info.getContextPath();
		}
		
		String context = info.getContextPath();
		String path = info.getBasePath();
		
		if (!context.endsWith("/") && !path.startsWith("/")) {
			
			context += '/';
		}

		URI uri = new URI(context+path);
		
		return uri.normalize().getPath();
	}
	
    /**
     * Builds the colon-separated context path JAXB expects; for example, packages a.b and c.d give
     * "a.b:c.d". Classes load through the thread context class loader. Returns null when the
     * context lists no packages.
     */
    protected JAXBContext getJAXBContext(ApplicationContext ctx) throws JAXBException {
    	
    	Set<ApplicationContext.PackageInfo> packages = ctx.getPackages();
    	if ((packages!=null) && (!packages.isEmpty())) {

    		StringBuffer list = new StringBuffer();

    		for (ApplicationContext.PackageInfo pkg : packages) {

    			if (list.length()>0) {
    				list.append(':');
    			}

    			list.append(pkg.getName());
    		}

    		return JAXBContext.newInstance(list.toString(), Thread.currentThread().getContextClassLoader());

    	} else {

    		return null;
    	}
    }
    
    /**
     * Returns the first binding, in the definition's map iteration order, that has a soap:binding
     * extension, or null.
     */
    protected Binding getSOAPBinding(Definition wsdl) {
		
		Map<QName, Binding> bindings = wsdl.getAllBindings();
		for (Binding binding : bindings.values()) {
			
			WSDLExtensibleInfo extensions = new WSDLExtensibleInfo(binding);
			
			SOAPBinding ext = (SOAPBinding)extensions.getElement(SOAPConstants.Q_ELEM_SOAP_BINDING);
			if (ext!=null) {
				
				return binding;
			}
		}
		
		return null;
	}
    
    /**
     * Same search as getSOAPBinding, but keyed on the HTTP binding extension element.
     */
    protected Binding getRESTBinding(Definition wsdl) {
		
		Map<QName, Binding> bindings = wsdl.getAllBindings();
		for (Binding binding : bindings.values()) {
			
			WSDLExtensibleInfo extensions = new WSDLExtensibleInfo(binding);
			
			ExtensibilityElement ext = extensions.getElement(HttpBindingConstants.HTTP_BINDING_QNAME);
			if (ext!=null) {
				
				return binding;
			}
		}
		
		return null;
	}
    
    /**
     * A single port is used by name. Among several, the first whose address has an http scheme
     * wins; a URL without a scheme does not match. With no match a random "port" plus UUID name
     * is made, so it differs on every deploy.
     */
    protected String getEndpointName(WSDLInspector inspector, Service service) throws URISyntaxException {
		
		Port[] ports = inspector.getPorts(service);
		
		if ((ports!=null) && (ports.length>0)) {
			
			if (ports.length==1) {
				
				return ports[0].getName();
			}
			
			for (Port port : ports) {
				
				WSDLExtensibleInfo exts = new WSDLExtensibleInfo(port);
				
				UnknownExtensibilityElement address = (UnknownExtensibilityElement)exts.getElement(HttpBindingConstants.PORT_ADDRESS_QNAME);
				if (address!=null) {
					
					// The scheme check is case-sensitive, so "https" or "HTTP" never match. An
					// unparseable location throws URISyntaxException out of the deploy.
					String url = address.getElement().getAttributeNS("http://ixroza.com/wsdl/http", "location");
					if (url!=null) {
						
						URI uri = new URI(url);
						if ("http".equals(uri.getScheme())) {
							
							return port.getName();
						}
					}
				}
			}
		}
		
		return "port"+UUID.randomUUID();
	}
    
    /**
     * Same selection rule as getEndpointName, using the HTTP port address extension.
     */
    protected String getRESTEndpointName(WSDLInspector inspector, Service service) throws URISyntaxException {
		
		Port[] ports = inspector.getPorts(service);
		
		if ((ports!=null) && (ports.length>0)) {
			
			if (ports.length==1) {
				
				return ports[0].getName();
			}
			
			for (Port port : ports) {
				
				WSDLExtensibleInfo exts = new WSDLExtensibleInfo(port);
				
				UnknownExtensibilityElement address = (UnknownExtensibilityElement)exts.getElement(HttpBindingConstants.PORT_ADDRESS_QNAME);
				if (address!=null) {
					
					String url = address.getElement().getAttributeNS("http://ixroza.com/wsdl/http", "location");
					if (url!=null) {
						
						URI uri = new URI(url);
						if ("http".equals(uri.getScheme())) {
							
							return port.getName();
						}
					}
				}
			}
		}
		
		return "port"+UUID.randomUUID();
	}
    
    /**
     * Same selection rule, but reads the location URI of the soap:address extension.
     */
    protected String getSOAPEndpointName(WSDLInspector inspector, Service service) throws URISyntaxException {
		
		Port[] ports = inspector.getPorts(service);
		
		if ((ports!=null) && (ports.length>0)) {
			
			if (ports.length==1) {
				
				return ports[0].getName();
			}
			
			for (Port port : ports) {
				
				WSDLExtensibleInfo exts = new WSDLExtensibleInfo(port);
				
				SOAPAddress address = (SOAPAddress)exts.getElement(SOAPConstants.Q_ELEM_SOAP_ADDRESS);
				if (address!=null) {
					
					String url = address.getLocationURI();
					if (url!=null) {
						
						URI uri = new URI(url);
						if ("http".equals(uri.getScheme())) {
							
							return port.getName();
						}
					}
				}
			}
		}
		
		return "port"+UUID.randomUUID();
	}
    
	/**
	 * Order matters: the denormalizer runs first so the Wink handlers see the HTTP form of the
	 * message. The continued-search property goes to every handler, and so does the same
	 * Properties object.
	 */
	protected RequestHandlersChain initRequestHandlersChain(Definition wsdl) {
		
		Properties props = new Properties();
		props.put("wink.searchPolicyContinuedSearch",  Boolean.TRUE.toString());
		
		RequestHandlersChain handlersChain = new RequestHandlersChain();
		
		// Denormalize the incoming message before resource lookup
		handlersChain.addHandler(new DenormalizeMessageHandler(wsdl));
		
		handlersChain.addHandler(createHandler(SearchResultHandler.class, props));
		handlersChain.addHandler(createHandler(FindRootResourceHandler.class, props));
		handlersChain.addHandler(createHandler(FindResourceMethodHandler.class, props));
		handlersChain.addHandler(createHandler(CreateInvocationParametersHandler.class, props));
		handlersChain.addHandler(createHandler(InvokeMethodHandler.class, props));

		return handlersChain;
	}
    
    /**
     * Sets the exchange status first, then the response media type, then copies the response into
     * the exchange.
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
     * Builds the error response first, so that status, media type and exchange copy all work from
     * it. The media type handler runs in error-flow mode here.
     */
    protected ResponseHandlersChain initErrorHandlersChain() {
		
		Properties props = new Properties();

		ResponseHandlersChain handlersChain = new ResponseHandlersChain();

		handlersChain.addHandler(createHandler(PopulateErrorResponseHandler.class, props));
		handlersChain.addHandler(createHandler(PopulateExchangeStatusHandler.class, props));
		
		PopulateResponseMediaTypeHandler populateMediaTypeHandler =
			createHandler(PopulateResponseMediaTypeHandler.class, props);
		populateMediaTypeHandler.setErrorFlow(true);
		
		handlersChain.addHandler(populateMediaTypeHandler);
		handlersChain.addHandler(createHandler(PopulateExchangeResponseHandler.class, props));

		return handlersChain;
	}
    
	/**
	 * Creates the handler reflectively through its no-argument constructor and initializes it with
	 * the given properties. Reflection failures are rethrown as WebApplicationException.
	 */
	protected <T extends Handler> T createHandler(Class<T> cls, Properties props) {
		
		try {
			
			T handler = cls.newInstance();

			handler.init(props);

			return handler;
			
		} catch (InstantiationException e) {
			
			throw new WebApplicationException(e);
			
		} catch (IllegalAccessException e) {
			
			throw new WebApplicationException(e);
		}
	}
	
	/**
	 * Returns null without registering when neither an injected context nor an application bundle
	 * exists. Application properties are copied into a Hashtable, which rejects null keys and
	 * values, and then the service name is added.
	 */
	protected ServiceRegistration registerService(ApplicationInfo application,
			WSFrameworkService service,
			Object target) {
		
		if ((ctx==null) && (application.getBundle()==null)) {
			
			return null;
		}
		
		Map<String, String> properties = application.getProperties();
		if (properties==null) {
			
			properties = new HashMap<>();
		}
		
		Dictionary props = new Hashtable<>(properties);
		props.put(SERVICE_NAME_PROP, getServiceName(service, target));

		BundleContext context = ctx;

		if (application.getBundle() != null) {

			context = application.getBundle().getBundleContext();
		}

		return context.registerService(WSFrameworkService.class.getName(), service, props);
	}
	
	protected String getServiceName(WSFrameworkService service, Object target) {
		
		String result = service.getEndpointName();
		
		ServiceName annotation = target==null ? null : target.getClass().getAnnotation(ServiceName.class);
		if (annotation!=null) {
			
			result = annotation.value();
		}
		
		return result;
	}
	
    public void setDocumentBuilderPool(DOMBuilderPool builders) {
        this.builders = builders;
    }
    
    public void setDocumentBuilderSource(DocumentBuilderSource source) {
        this.builder = source;
    }
    
    public void setTransformerPool(TransformerPool transformers) {
        this.transformers = transformers;
    }
    
    public void setTransformerSource(TransformerSource source) {
        this.transformer = source;
    }
    
    public void setWsdlFactory(WSDLFactory factory) {
    	this.factory = factory;
    }
    
	/**
	 * Called by the Blueprint container; this context is used only when an application has no
	 * bundle.
	 */
	public void setBundleContext(BundleContext ctx) {
		
		this.ctx = ctx;
	}
}
