/*
 * Builds WSDL service, binding and port type entries from JSR-311 (JAX-RS) annotated resource
 * classes, and can also attach XML schemas for the JAXB types they use. The public buildWSDL
 * resets the shared SimpleApplicationContext and runs the per-class buildWSDL on each class. Each
 * @Path class gets a fresh ParserContext, whose stacks hold the enclosing paths and media types.
 * parseService creates the service, its two ports and their shared binding, and
 * parseExportedMethods turns each HTTP-annotated method into a binding operation plus a port type
 * operation with request and response messages. Types met along the way are gathered in the
 * context and handed to JAXB once all classes are done, so addSchemaType and getSchemas depend on
 * the public buildWSDL having created that context first.
 */
package com.ixroza.jbi.jaxrs.wsdl.builder;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ixroza.documentation.annotation.Api;
import com.ixroza.documentation.annotation.ApiOperation;
import com.ixroza.documentation.annotation.ApiParameter;
import com.ixroza.documentation.annotation.ApiResponse;
import com.ixroza.documentation.annotation.ApiResponses;
import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.jaxrs.annotations.ResponseType;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
import com.ixroza.jbi.jaxrs.wsdl.impl.AbstractWSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.impl.AnnotationInspector;
import com.ixroza.wsdl.documentation.BindingOperationDocumentation;
import com.ixroza.wsdl.documentation.DocumentationFactory;
import com.ixroza.wsdl.documentation.ParameterDocumentation;
import com.ixroza.wsdl.documentation.ServiceDocumentation;
import com.ixroza.wsdl.http.HttpBinding;
import com.ixroza.wsdl.http.HttpOperation;
import com.ixroza.wsdl.http.HttpParameter;
import com.ixroza.wsdl.http.HttpPort;
import com.ixroza.wsdl.http.HttpPortType;
import com.ixroza.wsdl.http.HttpPortTypeOperation;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.HttpWSDLMessage;
import com.ixroza.wsdl.http.WSDLInspector;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.activation.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JSR311AnnotationsParser extends AbstractWSDLBuilder {
	
	private static final Log log = Log.getLog(JSR311AnnotationsParser.class);
	private static final String DEFAULT_PREFIX = "shttp";
	private static final String XS_PREFIX = "xs";
	private static final QName ANY = QName.valueOf("{http://www.w3.org/2001/XMLSchema}any");
	private static final String BODY_PART_NAME = "body";
	
	private DocumentBuilderSource builderSource;
	/**
	 * Replaced on every call of the public buildWSDL; addSchemaType and getSchemas read it, so
	 * they only work after that call.
	 */
	private SimpleApplicationContext context;
	/**
	 * Stripped of surrounding spaces and slashes, then appended to both port addresses.
	 */
	private String root;
	/**
	 * When false, types are still collected but no schemas are generated or added to the
	 * definition.
	 */
	private boolean generateSchema = true;
	private AnnotationInspector annotationInspector = new AnnotationInspector();
	
    public JSR311AnnotationsParser(String root) {
    	this.root = root;
    }

    public void setDocumentBuilder(DocumentBuilderSource builder) {
    	this.builderSource = builder;
    }
    
    public void setGenerateSchema(boolean generate) {
    	this.generateSchema = generate;
    }

	/**
	 * Returns the filled context so the caller can see which classes, packages and namespaces were
	 * collected.
	 */
	public ApplicationContext buildWSDL(Set<Object> singletons, Set<Class<?>> classes, Definition wsdl) throws Exception {
		context = new SimpleApplicationContext();
		wsdl.addNamespace(DEFAULT_PREFIX, "http://ixroza.com/wsdl/http");
		// The xs prefix is bound only when the XML Schema namespace has no prefix yet, so an
		// existing binding is kept.
		if (wsdl.getPrefix("http://www.w3.org/2001/XMLSchema") == null)
			wsdl.addNamespace(XS_PREFIX, "http://www.w3.org/2001/XMLSchema");

		// Singletons are handled through their runtime class, exactly like entries of the classes
		// set.
		if (singletons != null)
			for (Object singleton : singletons)
				buildWSDL(singleton.getClass(), wsdl);
		
		if (classes != null)
			for (Class<?> clazz : classes) {
				log.trace("Processing JAX-RS class [" + clazz + "]");
				buildWSDL(clazz, wsdl);
			}
		
		// Packages only appear once addSchemaType has registered a JAXB-annotated class, so an API
		// that uses only primitive or special types skips schema generation.
		if (generateSchema && context.getPackages().isEmpty() == false) {
			Types types = wsdl.getTypes();
			if (types == null) {
				types = wsdl.createTypes();
				wsdl.setTypes(types);
			}
			
			Set<Schema> schemas = getSchemas();
			if (schemas != null)
				for (Schema schema : schemas)
					if (isSchemaPresent(types, new QName(schema.getElement().getAttribute("targetNamespace"), "schema")) == false)
						types.addExtensibilityElement(schema);

			// Declares each collected prefix, either a generated nmsN or one taken from @XmlNs, on
			// the definition so the schema references resolve.
			for (QName namespace : context.getNamespaces())
				wsdl.addNamespace(namespace.getPrefix(), namespace.getNamespaceURI());
		}
		
		return context;
	}
	
	protected void buildWSDL(Class<?> target, Definition wsdl)
			throws GException, ClassNotFoundException, WSDLException, JAXBException, IOException {
		// A class the inspector finds no @Path for is skipped with a warning. Class-level
		// @Produces and @Consumes are pushed first, so methods without their own fall back to
		// them.
		Path path = (Path)annotationInspector.getAnnotation(target, Path.class);
		if (path != null) {
			ParserContext context = new ParserContext();
			Produces produces = (Produces)annotationInspector.getAnnotation(target, Produces.class);
			if (produces != null)
				context.pushProduces(produces);
			Consumes consumes = (Consumes)annotationInspector.getAnnotation(target, Consumes.class);
			if (consumes != null)
				context.pushConsumes(consumes);

			HttpBinding binding = parseService(target, wsdl, context);
			parseExportedMethods(target, wsdl, binding, context);
		} else
			log.warn("No Path annotation found on [" + target + "]");
	}
	
	/**
	 * Builds one JAXB context over every collected class and turns each generated schema document
	 * into a WSDL Schema extension element.
	 */
	protected Set<Schema> getSchemas() throws JAXBException, IOException {
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		try {
			// JAXBContext.newInstance looks up its implementation through the context class
			// loader, so this class's loader is set for the call; the finally block restores the
			// original even if JAXB throws.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			Set<Class<?>> types = new HashSet<Class<?>>();
			for (ApplicationContext.PackageInfo info : context.getPackages())
				types.addAll(info.getClasses());
			
			final Set<DOMResult> results = new HashSet<DOMResult>();
			JAXBContext jaxb = JAXBContext.newInstance(types.toArray(new Class[types.size()]));

			jaxb.generateSchema(new SchemaOutputResolver() {
				// JAXB calls this once per target namespace; JAXB requires each returned Result to
				// have a system id, hence the empty one.
				public Result createOutput(String targetNamespace, String suggestedFilename) throws IOException {
					DOMResult result = new DOMResult();
					result.setSystemId("");
					results.add(result);
					return result;
				}
			});

			Set<Schema> schemas = new HashSet<Schema>();
			for (DOMResult result : results)
				if (result.getNode() != null) {
					Element root = ((Document)result.getNode()).getDocumentElement();
					Schema schema = new SchemaImpl();
					schema.setElement(root);
					schema.setElementType(new QName(root.getNamespaceURI(), root.getLocalName()));
					schemas.add(schema);
				}
			
			return schemas;
		} finally {
			Thread.currentThread().setContextClassLoader(original);
		}
	}
	
	protected String getTargetNamespace(Class<?> target) {
		Class<?> actualTarget = annotationInspector.getAnnotatedClass(target, Path.class);
		if (actualTarget != null)
			return getTargetNamespace(actualTarget.getPackage(), "urn:" + actualTarget.getPackage().getName());
		
		log.warn("No class/interface in target hierarchy is annotated with @Path for [" + target.getName() + "]");
		return "unknown";
	}
	
	protected HttpBinding parseService(Class<?> target, Definition wsdl, ParserContext context) throws GException {
		QName serviceName = new QName(getTargetNamespace(target), getServiceName(target));
		// Each processed class sets this again, so with several classes the definition ends up
		// with the namespace of the last one.
		wsdl.setTargetNamespace(serviceName.getNamespaceURI());
		wsdl.addNamespace("tns", serviceName.getNamespaceURI());
		// From here on, target is the class that carries @Path, and its simple name names the
		// binding, e.g. OrderResource gives OrderResourceBinding.
		target = annotationInspector.getAnnotatedClass(target, Path.class);
		WSDLInspector inspector = new WSDLInspector(wsdl, getBuilder());
		// An existing service with the same QName is reused rather than duplicated.
		HttpService service = inspector.getService(serviceName);
		if (service == null)
			service = inspector.addService(serviceName);
		
		String path = strip(root);
		HttpPort http = service.addPort(serviceName.getLocalPart() + "_rest_port_http");
		http.setAddress("http://0.0.0.0/" + path);
		HttpPort https = service.addPort(serviceName.getLocalPart() + "_rest_port_https");
		https.setAddress("https://0.0.0.0/" + path);

		HttpBinding binding = http.addBinding(new QName(wsdl.getTargetNamespace(), target.getSimpleName() + "Binding"));
		https.addBinding(binding);
		
		binding.addPortType(getPortTypeQName(serviceName, target));
		populateServiceDocs(service.getService(), target);
		return binding;
	}
	
	protected void populateServiceDocs(Service service, Class<?> target) throws GException {
		if (target == null)
			return;
		
		Api api = target.getAnnotation(Api.class);
		if (api != null) {
			ServiceDocumentation documentation = new ServiceDocumentation(service, new DocumentationFactory(this.builderSource));
			documentation.setDescription(api.description());
			documentation.setContact(api.contact());
			documentation.setLicense(api.license());
			documentation.setLicenseURL(api.licenseUrl());
			documentation.setTermsOfService(api.termsOfServiceUrl());
			documentation.setTitle(api.title());
			documentation.setVersion(api.version());
			documentation.setVendor(api.vendor());
		}
	}
	
	protected void parseExportedMethods(Class<?> clazz, Definition wsdl, HttpBinding binding, ParserContext context) throws ClassNotFoundException, WSDLException, GException {
		clazz = annotationInspector.getAnnotatedClass(clazz, Path.class);
		// A class with no @Path anywhere in its hierarchy yields no operations, and this includes
		// a locator's return type.
		if (clazz == null)
			return;
		
		Path targetPath = (Path)annotationInspector.getAnnotation(clazz, Path.class);
		if (targetPath != null)
			context.pushPath(targetPath);
		
		for (Method method : clazz.getMethods()) {
			Method get = annotationInspector.getMethod(method, GET.class);
			if (get != null)
				addOperation("GET", get, wsdl, binding, context);
			else {
				Method post = annotationInspector.getMethod(method, POST.class); 
				if (post != null)
					addOperation("POST", post, wsdl, binding, context);
				else {
					Method put = annotationInspector.getMethod(method, PUT.class);
					if (put != null)
						addOperation("PUT", put, wsdl, binding, context);
					else {
						Method del = annotationInspector.getMethod(method, DELETE.class);
						if (del != null)
							addOperation("DELETE", del, wsdl, binding, context);
						else {
							Method head = annotationInspector.getMethod(method, HEAD.class);
							if (head != null)
								addOperation("HEAD", head, wsdl, binding, context);
							else {
								Method options = annotationInspector.getMethod(method, OPTIONS.class);
								if (options != null)
									addOperation("OPTIONS", options, wsdl, binding, context);
								else {
									Path path = (Path)annotationInspector.getAnnotation(method, Path.class);
									if (path != null) {
										context.pushPath(path);
										// The return type's own @Path, if found, is pushed on top
										// of the locator's path, and both are popped again so
										// sibling methods see the original stack.
										parseExportedMethods(method.getReturnType(), wsdl, binding, context);
										context.popPath();
									}
								}
							}
						}
					}
				}
			}
		}

		// Pops the path pushed above, so the stack is back to how the caller left it.
		if (targetPath != null)
			context.popPath();
	}
	
	/**
	 * The binding operation is named after the Java method, so overloaded methods give the same
	 * operation name.
	 */
	protected void addOperation(String httpMethod, Method method, Definition wsdl, HttpBinding binding, ParserContext context) throws ClassNotFoundException, WSDLException, GException {
		HttpOperation operation = binding.addOperation(method.getName());
		operation.manipulator().setMethod(httpMethod);
		Path path = method.getAnnotation(Path.class);
		// The method's own path is pushed only to compute this location and then popped, so it
		// never leaks into later methods; e.g. class "/orders" plus method "{id}/" gives
		// "/orders/{id}".
		if (path != null)
			context.pushPath(path);

		operation.manipulator().addLocation(context.getPath());
		if (path != null)
			context.popPath();

		Produces produces = method.getAnnotation(Produces.class);
		// The method's own media types are all added; otherwise only the top of the class-level
		// stack is used, e.g. class @Produces({"application/json","application/xml"}) gives just
		// application/xml.
		if (produces != null && produces.value() != null) {
			for (String val : produces.value())
				operation.manipulator().addOutputSerialization(val);
		} else if (context.getProduces() != null)
			operation.manipulator().addOutputSerialization(context.getProduces().toString());

		Consumes consumes = method.getAnnotation(Consumes.class);
		if (consumes != null && consumes.value() != null) {
			for (String val : consumes.value())
				operation.manipulator().addInputSerialization(val);
		} else if (context.getConsumes() != null)
			operation.manipulator().addInputSerialization(context.getConsumes().toString());
		
		addParameters(method, operation);
		
		// Parameters are mapped before the port type operation is built, and addBindingOutput
		// needs that operation's output message, so this order must hold.
		HttpPortTypeOperation portTypeOperation = addPortTypeOperation(method, wsdl, binding.getPortType());
		addBindingOutput(operation, portTypeOperation);
		populateOperationDocs(operation, method);
	}
	
	/**
	 * Maps the first output part as the "entity" response parameter under the part's own name,
	 * e.g. getOrderResponse. A void method's message has no parts, so nothing is added.
	 */
	protected void addBindingOutput(HttpOperation operation, HttpPortTypeOperation portTypeOperation) throws GException {
		if (portTypeOperation != null) {
			HttpWSDLMessage message = portTypeOperation.getOutputMessage();
			if (message != null) {
				List<?> parts = message.getMessage().getOrderedParts(null);
				if (parts != null && !parts.isEmpty()) {
					Part part = (Part)parts.get(0);
					operation.manipulator().addResponseParameter("entity", part.getName(), part.getName());
				}
			}
		}
	}
	
	/**
	 * Without a nickname, the display name becomes the HTTP method plus the first location, e.g.
	 * "GET /orders/{id}", or "GET /" when there is no location.
	 */
	protected void populateOperationDocs(HttpOperation operation, Method method) throws GException {
		if (method == null)
			return;

		BindingOperationDocumentation documentation = new BindingOperationDocumentation(operation.getBindingOperation(), new DocumentationFactory(this.builderSource));
		ApiOperation op = method.getAnnotation(ApiOperation.class);
		if (op != null) {
			String nickname = StringUtils.trimToNull(op.nickname());
			if (nickname == null) {
				String location = operation.getLocations().isEmpty() ? "/" : operation.getLocations().get(0);
				nickname = operation.getHttpMethod() + " " + location;
			}
			
			documentation.setDisplayName(nickname);
			documentation.setDescription(op.description());
			documentation.setSummary(op.summary());

			ApiResponses responses = method.getAnnotation(ApiResponses.class);
			// Entries of @ApiResponses and a single @ApiResponse are both added when both are
			// present, each keyed by its numeric code as text.
			if (responses != null && responses.value() != null && responses.value().length > 0)
				for (ApiResponse response : responses.value())
					documentation.addResponse(String.valueOf(response.code()), response.description(), response.message(), response.contentType());

			ApiResponse response = method.getAnnotation(ApiResponse.class);
			if (response != null)
				documentation.addResponse(String.valueOf(response.code()), response.description(), response.message(), response.contentType());
		} else {
			String location = operation.getLocations().isEmpty() ? "/" : operation.getLocations().get(0);
			String nickname = operation.getHttpMethod() + " " + location;
			documentation.setDisplayName(nickname);
		}
	}

	@SuppressWarnings("unchecked")
	protected void addParameters(Method method, HttpOperation operation) throws GException {
		// There is one entry per declared parameter, and @Context parameters are skipped. When
		// several binding annotations are present, the last one checked wins, in the order query,
		// header, form, path, cookie. A parameter with none of them, nor @MatrixParam, maps to the
		// body entity.
		for (Annotation[] paramAnnotations : method.getParameterAnnotations()) {
			Context contextParam = (Context)annotationInspector.getAnnotation(Context.class, paramAnnotations);
			if (contextParam == null) {
				HttpParameter param = null;
				QueryParam queryParam = (QueryParam)annotationInspector.getAnnotation(QueryParam.class, paramAnnotations);
				if (queryParam != null)
					param = operation.manipulator().addParameter("query", queryParam.value());

				HeaderParam headerParam = (HeaderParam)annotationInspector.getAnnotation(HeaderParam.class, paramAnnotations);
				if (headerParam != null)
					param = operation.manipulator().addParameter("header", headerParam.value());

				FormParam formParam = (FormParam)annotationInspector.getAnnotation(FormParam.class, paramAnnotations);
				if (formParam != null)
					param = operation.manipulator().addParameter("form", formParam.value());

				PathParam pathParam = (PathParam)annotationInspector.getAnnotation(PathParam.class, paramAnnotations);
				if (pathParam != null)
					param = operation.manipulator().addParameter("path", pathParam.value());

				CookieParam cookieParam = (CookieParam)annotationInspector.getAnnotation(CookieParam.class, paramAnnotations);
				if (cookieParam != null)
					param = operation.manipulator().addParameter("cookie", cookieParam.value());

				// Note: matrix parameters get no HTTP mapping here, and are not the body entity
				
				if (param == null && annotationInspector.getAnnotation(MatrixParam.class, paramAnnotations) == null)
					param = operation.manipulator().addParameter("entity", BODY_PART_NAME);
				// A parameter with only @MatrixParam leaves param null, and populateParameterDocs
				// then does nothing.
				populateParameterDocs(paramAnnotations, param);
			}
		}
	}
	
	protected void populateParameterDocs(Annotation[] annotations, HttpParameter parameter) throws GException {
		if (parameter == null)
			return;

		ApiParameter annotation = (ApiParameter)annotationInspector.getAnnotation(ApiParameter.class, annotations);
		if (annotation != null) {
			ParameterDocumentation documentation = new ParameterDocumentation(parameter.getElement().getElement());
			documentation.setDescription(annotation.description());
			documentation.setDefaultValue(annotation.defaultValue());
			documentation.setRequired(annotation.required());
			documentation.setMultiple(annotation.multiple());
			documentation.setMaximumValue(annotation.maximum());
			documentation.setMinimumValue(annotation.minimum());
			
			String[] options = annotation.options();
			if (options != null && options.length > 0)
				for (String option : options)
					documentation.addOption(option);
		}
	}
	
	protected HttpPortTypeOperation addPortTypeOperation(Method method, Definition wsdl, HttpPortType portType) throws GException {
		HttpPortTypeOperation result = portType.addOperation(method.getName());
		parseOutput(getReturnType(method), method.getGenericReturnType(), wsdl, result);
		parseInputs(method.getParameterTypes(), method.getParameterAnnotations(), wsdl, result);
		populatePortTypeOperationDocs(result.getOperation(), method);
		return result;
	}
	
	/**
	 * Does nothing here; it runs once per port type operation, after both messages are built, so
	 * subclasses can add documentation.
	 */
	protected void populatePortTypeOperationDocs(Operation operation, Method method) throws GException {
	}
	
	protected Class<?> getReturnType(Method method) {
		ResponseType type = method.getAnnotation(ResponseType.class);
		return type != null ? type.value() : method.getReturnType();
	}
	
	protected DocumentBuilderSource getBuilder() {
		return this.builderSource;
	}


	protected void addSchemaType(Class<?> clazz, Definition wsdl) {
		if (context.getTypes().contains(clazz))
			return;
		
		if (clazz.isAnnotationPresent(XmlRootElement.class) || clazz.isAnnotationPresent(XmlType.class)) {
			context.addType(clazz);
			log.trace("Adding schema class [" + clazz + "]");
			for (Field field : clazz.getDeclaredFields())
				addSchemaType(field.getType(), wsdl);
		}
	}

	protected void parseInputs(Class<?>[] params, Annotation[][] anns, Definition wsdl, HttpPortTypeOperation operation) {
		HttpWSDLMessage message = operation.addInputMessage(operation.getName() + "RequestMessage");
		for (int i = 0; i < params.length; i++) {
			Context contextParam = (Context)annotationInspector.getAnnotation(Context.class, anns[i]);
			if (contextParam == null) {
				QueryParam queryParam = (QueryParam)annotationInspector.getAnnotation(QueryParam.class, anns[i]);
				PathParam pathParam = (PathParam)annotationInspector.getAnnotation(PathParam.class, anns[i]);
				HeaderParam headerParam = (HeaderParam)annotationInspector.getAnnotation(HeaderParam.class, anns[i]);
				FormParam formParam = (FormParam)annotationInspector.getAnnotation(FormParam.class, anns[i]);
				CookieParam cookieParam = (CookieParam)annotationInspector.getAnnotation(CookieParam.class, anns[i]);
				MatrixParam matrixParam = (MatrixParam)annotationInspector.getAnnotation(MatrixParam.class, anns[i]);
				
				String name = null;
				// Here the first match wins, in the order query, path, header, form, cookie,
				// matrix, which differs from addParameters; header names are lower-cased, e.g.
				// "X-Token" becomes "x-token", and anything else is the body.
				if (queryParam != null)
					name = queryParam.value();
				else if (pathParam != null)
					name = pathParam.value();
				else if (headerParam != null)
					name = headerParam.value().toLowerCase();
				else if (formParam != null)
					name = formParam.value();
				else if (cookieParam != null)
					name = cookieParam.value();
				else if (matrixParam != null)
					name = matrixParam.value();
				else
					name = BODY_PART_NAME;
				
				Class<?> type = params[i];
				
				// Types accepted by isPrimitive become type parts. Other types are registered for
				// the schema and become element parts with @XmlRootElement, type parts without it.
				if (isPrimitive(type))
					message.addTypePart(name, getTypeQName(type, wsdl));
				else {
					addSchemaType(type, wsdl);
					if (type.isAnnotationPresent(XmlRootElement.class))
						message.addElementPart(name, getTypeQName(type, wsdl));
					else
						message.addTypePart(name, getTypeQName(type, wsdl));
				}
			}
		}
	}
	
	/**
	 * Creates "<operation>ResponseMessage"; for void or Void it stays empty, otherwise its single
	 * part is named "<operation>Response".
	 */
	protected void parseOutput(Class<?> type, Type genericType, Definition wsdl, HttpPortTypeOperation operation) {
		HttpWSDLMessage message = operation.addOutputMessage(operation.getName() + "ResponseMessage");
		if (!type.equals(Void.class) && !type.equals(Void.TYPE)) {
			String name = operation.getName() + "Response";
			if (isPrimitive(type))
				message.addTypePart(name, getTypeQName(type, wsdl));
			else {
				// Order[] and List<Order> both unwrap to Order. A raw or wildcard generic keeps
				// the declared type.
				if (type.isArray())
					type = type.getComponentType();
				else {
					Class<?> generic = getGenericType(type, genericType);
					if (generic != null)
						type = generic;
				}
				
				if (type != null) {
					// Response, GenericEntity, DataSource and their supertypes, Object included,
					// become an xs:any element part.
					if (isSpecial(type)) {
						message.addElementPart(ANY);
					} else if (!isPrimitive(type)) {
						addSchemaType(type, wsdl);
						if (type.isAnnotationPresent(XmlRootElement.class))
							message.addElementPart(name, getTypeQName(type, wsdl));
						else
							message.addTypePart(name, getTypeQName(type, wsdl));
					}
				}
			}
		}		
	}
	
	/**
	 * The class of the first type argument, when the declared type is the given type with
	 * arguments; for a List&lt;Item&gt; return that is Item.
	 */
	protected Class<?> getGenericType(Class<?> type, Type genericType) {
		// The declared raw type must be exactly the given class, so with a differing
		// @ResponseType, or a type variable or wildcard argument, this returns null.
		if (genericType instanceof ParameterizedType && ((ParameterizedType)genericType).getRawType() == type) {
			Type[] types = ((ParameterizedType)genericType).getActualTypeArguments();
			if (types.length > 0 && types[0] instanceof Class)
				return (Class<?>)types[0];
		}
		
		return null;
	}
	
	protected boolean isSpecial(Class<?> type) {
		// isAssignableFrom is called on the tested type, so this is true for Response itself and
		// for supertypes such as Object, not for subclasses of Response.
		if (type.isAssignableFrom(Response.class))
			return true;

		if (type.isAssignableFrom(GenericEntity.class))
			return true;
		
		if (type.isAssignableFrom(DataSource.class))
			return true;
		
		return false;
	}
	
	/**
	 * Uses the same direction as isSpecial: true for Map, List, Set or supertypes such as
	 * Collection and Object, false for implementations such as ArrayList.
	 */
	protected boolean isCollection(Class<?> type) {
		if (type.isAssignableFrom(Map.class))
			return true;
		
		if (type.isAssignableFrom(List.class))
			return true;
		
		if (type.isAssignableFrom(Set.class))
			return true;
		
		return false;
	}
	
	protected String strip(String str) {
		// Removes any run of leading or trailing spaces and slashes, e.g. "/ api/ " becomes "api".
		return StringUtils.strip(str, " /");
	}
	
	/**
	 * Holds the schema classes found, grouped by package, together with the union of the package
	 * namespaces; one instance is filled per buildWSDL call and returned to the caller.
	 */
	public class SimpleApplicationContext implements ApplicationContext {

		private Set<Class<?>> classes = new HashSet<Class<?>>();
		private Set<QName> namespaces = new HashSet<QName>();
		private Map<Package, PackageInfo> packages = new HashMap<Package, ApplicationContext.PackageInfo>();
		private int prefixIndex = 0;

		public SimpleApplicationContext() {
		}
		
		public SimpleApplicationContext(Set<Class> classes) {
			for (Class<?> clazz : classes) {
				addType(clazz);
			}
		}
		
		/**
		 * Creates the info only once per package, and its namespaces are merged into the shared
		 * set only at that moment.
		 */
		public PackageInfo addPackage(Package pkg) {
			PackageInfo result = packages.get(pkg);
			if (result == null) {
				result = new SimplePackageInfo(pkg, this);
				packages.put(pkg, result);
				namespaces.addAll(result.getNamespaces());
			}
			
			return result;
		}
		
		/**
		 * Adds a new schema type
		 * @param type
		 */
		public void addType(Class<?> type) {
			// Both targets are sets, so adding the same class twice changes nothing.
			classes.add(type);
			PackageInfo pkg = addPackage(type.getPackage());
			pkg.getClasses().add(type);
		}
		
		public Set<Class<?>> getTypes() {
			return classes;
		}
		
		public void setClasses(Set<Class<?>> classes) {
			// Replaces only the flat set; the per-package class sets and namespaces stay as they
			// were.
			this.classes = classes;
		}
		
		public Set<PackageInfo> getPackages() {
			// Returns a new set, so adding to or removing from it does not change the registry,
			// though the PackageInfo objects are shared.
			return new HashSet<PackageInfo>(packages.values());
		}
		
		public PackageInfo getPackage(Package pkg) {
			return packages.get(pkg);
		}
		
		public Set<QName> getNamespaces() {
			return namespaces;
		}
		
		public String generatePrefix() {
			// Pre-increment makes the first prefix "nms1", then "nms2", in the order packages are
			// first added.
			return "nms" + (++prefixIndex);
		}
	}
	
	/**
	 * Per-class parsing state. Paths form a stack pushed and popped around nested levels, while
	 * produces and consumes are only pushed, once per class, and read from the top.
	 */
	private class ParserContext {
		Stack<String> paths = new Stack<String>();
		Stack<MediaType> produces = new Stack<MediaType>();
		Stack<MediaType> consumes = new Stack<MediaType>();
		
		public MediaType pushProduces(Produces produces) {
			// Each value is pushed separately, so the top and the returned value is the last one
			// listed.
			for (String val : produces.value())
				this.produces.push(MediaType.valueOf(val));
			
			return getProduces();
		}

		public MediaType pushConsumes(Consumes consumes) {
			for (String val : consumes.value())
				this.consumes.push(MediaType.valueOf(val));
			
			return getConsumes();
		}
		
		public String pushPath(Path path) {
			this.paths.push(path.value());
			return getPath();
		}
		
		public String popPath() {
			this.paths.pop();
			return getPath();
		}
		
		/**
		 * Joins the stripped, non-blank components from outermost to innermost, each preceded by
		 * "/"; e.g. "/", "orders/", "{id}" give "/orders/{id}", and an empty stack gives "".
		 */
		public String getPath() {
			StringBuffer result = new StringBuffer();
			for (String component : paths) {
				component = strip(component);
				if (StringUtils.isBlank(component) == false)
					result.append("/").append(component);
			}
			
			return result.toString();
		}
		
		public MediaType getProduces() {
			return produces.isEmpty() ? null : produces.peek();
		}
		
		public MediaType getConsumes() {
			return consumes.isEmpty() ? null : consumes.peek();
		}
	}

	private class SimplePackageInfo implements ApplicationContext.PackageInfo {

		private String prefix;
		private Set<Class<?>> classes = new HashSet<Class<?>>();
		private QName packageNamespace;
		private Set<QName> namespaces = new HashSet<QName>();
		private Package pkg;
		
		public SimplePackageInfo(Package pkg, ApplicationContext ctx) {
			// This generated prefix is what getPrefix returns even when an @XmlNs prefix replaces
			// it in packageNamespace.
			this.prefix = ctx.generatePrefix();
			this.pkg = pkg;
			this.packageNamespace = new QName(getTargetNamespace(pkg, "urn:" + pkg.getName()), "", prefix);
			XmlSchema schema = pkg.getAnnotation(XmlSchema.class);
			if (schema != null) {
				// A non-empty @XmlSchema namespace overrides the fallback; the @XmlNs loop below
				// compares against this updated value, so the order matters.
				if (!schema.namespace().isEmpty())
					this.packageNamespace = new QName(schema.namespace(), "", prefix);
				
				if (schema.xmlns() != null)
					for (XmlNs ns : schema.xmlns())
						if (ns.namespaceURI() != null && ns.prefix() != null) {
							if (ns.namespaceURI().equals(this.packageNamespace.getNamespaceURI()))
								this.packageNamespace  = new QName(ns.namespaceURI(), "", ns.prefix());
							
							namespaces.add(new QName(ns.namespaceURI(), "", ns.prefix()));
						}
			}
			
			// The package's own namespace is always in the set, together with every complete
			// @XmlNs mapping.
			namespaces.add(this.packageNamespace);
		}
		
		public String getPrefix() {
			return prefix;
		}
		
		public String getNamespace() {
			return packageNamespace.getNamespaceURI();
		}
		
		public Set<Class<?>> getClasses() {
			return classes;
		}
		
		public String getName() {
			return pkg.getName();
		}
		
		public Set<QName> getNamespaces() {
			return namespaces;
		}
		
		public Package getPackage() {
			return pkg;
		}
	}
}
