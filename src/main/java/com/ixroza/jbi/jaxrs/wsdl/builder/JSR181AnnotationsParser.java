/*
 * Turns classes annotated with JSR-181 @WebService into WSDL 1.1 content inside a given
 * definition. For each singleton's class and each given class, it uses the endpoint interface when
 * one is named and annotated, and otherwise the annotated class in the hierarchy. It finds or
 * creates that class's port type and service, creates a SOAP binding with an HTTP and an HTTPS
 * port, and then adds a port-type operation and a binding operation for each non-excluded
 * @WebMethod. JAXB-annotated types found in signatures are collected into a context that is
 * recreated on each public buildWSDL call. That context then yields the schemas and namespace
 * declarations. The context and the binding style fields are rewritten as a build runs, so an
 * instance holds the state of one build at a time.
 */
package com.ixroza.jbi.jaxrs.wsdl.builder;

import com.digev.fw.log.Log;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.ibm.wsdl.extensions.soap.SOAPBodyImpl;
import com.ibm.wsdl.extensions.soap.SOAPOperationImpl;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
import com.ixroza.jbi.jaxrs.wsdl.impl.AbstractWSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.impl.AnnotationInspector;
import com.ixroza.jbi.jaxrs.wsdl.impl.SimpleApplicationContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.ws.rs.core.Context;
import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingType;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.BundleContext;

public class JSR181AnnotationsParser extends AbstractWSDLBuilder {

    private static final Log log = Log.getLog(JSR181AnnotationsParser.class);

    private static final String XS_PREFIX = "xs";
    private static final String WSDL_SOAP_PREFIX = "wsdlsoap";

    /**
     * Used only for its bundle, which loads endpoint-interface and request/response wrapper
     * classes by name. It must be set before classes that use those annotations are built.
     */
    private BundleContext ctx;

    private SOAPBinding.Style style = SOAPBinding.Style.DOCUMENT;
    private SOAPBinding.Use use = SOAPBinding.Use.LITERAL;
    private SOAPBinding.ParameterStyle parameterStyle = SOAPBinding.ParameterStyle.WRAPPED;
    /**
     * Appended to the port addresses after leading and trailing spaces and slashes are stripped.
     */
    private String path;
    private boolean generateSchema = true;

    private AnnotationInspector inspector = new AnnotationInspector();
    /**
     * Collects schema types for the current public buildWSDL call; addSchemaType reads and fills
     * it.
     */
    private SimpleApplicationContext context;

    public JSR181AnnotationsParser() {
    }

    public JSR181AnnotationsParser(String path) {
        this.path = path;
    }

    public JSR181AnnotationsParser(BundleContext ctx) {
        this.ctx = ctx;
    }

    public void setBundleContext(BundleContext ctx) {
        this.ctx = ctx;
    }

    public void setStyle(SOAPBinding.Style style) {
        this.style = style;
    }

    public void setUse(SOAPBinding.Use use) {
        this.use = use;
    }

    public void setGenerateSchema(boolean generate) {
        this.generateSchema = generate;
    }

    public void setParameterStyle(SOAPBinding.ParameterStyle parameterStyle) {
        this.parameterStyle = parameterStyle;
    }

    /**
     * Creates or reuses the service and port type, then always creates a new binding. The service
     * gets two ports bound to it, one for plain HTTP and one for HTTPS.
     */
    protected Binding parseService(Class<?> target, Definition wsdl) throws WSDLException {
        String targetNamespace = getTargetNamespace(target);
        QName serviceName = new QName(targetNamespace, getServiceName(target));

        // Only the first service built into an empty definition sets the definition's target
        // namespace and binds "tns" to it. Later services keep their own namespace in their
        // service QName.
        if (StringUtils.isEmpty(wsdl.getTargetNamespace())) {
            wsdl.setTargetNamespace(targetNamespace);
            wsdl.addNamespace("tns", serviceName.getNamespaceURI());
        }
        // Switches to the class carrying @WebService, so the port type and the binding are named
        // from that class.
        target = inspector.getAnnotatedClass(target, WebService.class);
        QName portTypeName = getPortTypeQName(serviceName, target);
        // If the definition already has a port type with this QName, it is reused.
        PortType portType = wsdl.getPortType(portTypeName);
        if (portType == null) {
            portType = wsdl.createPortType();
            portType.setQName(portTypeName);
            portType.setUndefined(false);
            wsdl.addPortType(portType);
        }
        Service service = wsdl.getService(serviceName);
        if (service == null) {
            service = wsdl.createService();
            service.setQName(serviceName);
            wsdl.addService(service);
        }
        Binding binding = parseBinding(target, wsdl, portType);
        String path = StringUtils.isEmpty(this.path) ? "" : StringUtils.strip(this.path, " /");

        // Port names come from the service's local name. For example, a service named Orders gets
        // "Orders_soap_port_http" and "Orders_soap_port_https".
        Port http = wsdl.createPort();
        http.setName(serviceName.getLocalPart() + "_soap_port_http");
        http.setBinding(binding);
        SOAPAddress httpAddress = new SOAPAddressImpl();
        httpAddress.setLocationURI("http://0.0.0.0/" + path);
        http.addExtensibilityElement(httpAddress);
        service.addPort(http);

        Port https = wsdl.createPort();
        https.setName(serviceName.getLocalPart() + "_soap_port_https");
        https.setBinding(binding);
        SOAPAddress httpsAddress = new SOAPAddressImpl();
        httpsAddress.setLocationURI("https://0.0.0.0/" + path);
        https.addExtensibilityElement(httpsAddress);
        service.addPort(https);

        return binding;
    }

    @SuppressWarnings({"unchecked"})
    protected void parseExportedMethods(Class clazz, Definition wsdl, Binding binding) throws ClassNotFoundException, WSDLException {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.isAnnotationPresent(WebMethod.class)) {
                WebMethod webMethod = method.getAnnotation(WebMethod.class);
                if (!webMethod.exclude()) {
                    Operation op = addPortTypeOperation(method, wsdl, binding.getPortType());
                    addBindingOperation(method, wsdl, binding, op);
                }
            }
        }
    }

    protected void addBindingOperation(Method method, Definition wsdl, Binding binding, Operation op) throws ClassNotFoundException, WSDLException {
        WebMethod webMethod = method.getAnnotation(WebMethod.class);

        BindingOperation operation = wsdl.createBindingOperation();
        String operationName = method.getName();
        if (!StringUtils.isEmpty(webMethod.operationName())) {
            operationName = webMethod.operationName();
        }
        operation.setName(operationName);
        operation.setOperation(op);

        SOAPOperation soapOperation = new SOAPOperationImpl();
        soapOperation.setStyle(style.toString());
        if (webMethod.action() != null) {
            soapOperation.setSoapActionURI(webMethod.action());
        }
        operation.addExtensibilityElement(soapOperation);

        // The same body element, with the current use value, is attached to both the input and the
        // output.
        SOAPBody body = new SOAPBodyImpl();
        body.setUse(use.toString());

        // One-way methods get a binding input only, matching the port-type operation, which has no
        // output.
        if (!method.isAnnotationPresent(Oneway.class)) {
            BindingOutput output = wsdl.createBindingOutput();
            output.addExtensibilityElement(body);
            operation.setBindingOutput(output);
        }

        BindingInput input = wsdl.createBindingInput();
        input.addExtensibilityElement(body);
        operation.setBindingInput(input);

        binding.addBindingOperation(operation);
    }

    /**
     * Returns the port-type operation for the method, building it only when the port type has none
     * with that name. The output message is built first, then the input message, and the operation
     * is added to the port type last.
     */
    protected Operation addPortTypeOperation(Method method, Definition wsdl, PortType portType) throws ClassNotFoundException {
        WebMethod webMethod = method.getAnnotation(WebMethod.class);

        String operationName = method.getName();
        if (!StringUtils.isEmpty(webMethod.operationName())) {
            operationName = webMethod.operationName();
        }
        // Lookup is by name only. A second method with the same operation name, such as an
        // overload, gets the first method's operation back, and no new messages are made for it.
        Operation operation = portType.getOperation(operationName, null, null);
        if (operation == null) {
            operation = wsdl.createOperation();
            operation.setName(operationName);
            operation.setUndefined(false);

            if (!method.isAnnotationPresent(Oneway.class)) {
                ResponseWrapper wrapper = method.getAnnotation(ResponseWrapper.class);
                if (wrapper == null) {
                    addSchemaType(method.getReturnType(), wsdl);
                    parseOutput(method.getReturnType(), method.getAnnotations(), wsdl, operation);
                } else {
                    // The wrapper class is loaded through the bundle context. Its own annotations
                    // then stand in for the method's annotations when naming the part.
                    Class response = ctx.getBundle().loadClass(wrapper.className());
                    addSchemaType(response, wsdl);
                    parseOutput(response, response.getAnnotations(), wsdl, operation);
                }
            }

            RequestWrapper wrapper = method.getAnnotation(RequestWrapper.class);
            if (wrapper == null) {
                parseInputs(method.getParameterTypes(), method.getParameterAnnotations(), wsdl, operation);
            } else {
                Class request = ctx.getBundle().loadClass(wrapper.className());
                // With a request wrapper, the message gets one part for the wrapper class instead
                // of one part per parameter.
                parseInputs(new Class[]{request}, new Annotation[][]{request.getAnnotations()}, wsdl, operation);
            }

            portType.addOperation(operation);
        }
        return operation;
    }

    @SuppressWarnings({"unchecked"})
    protected Binding parseBinding(Class<?> type, Definition wsdl, PortType portType) throws WSDLException {
        Binding result = wsdl.createBinding();
        result.setPortType(portType);
        result.setQName(new QName(wsdl.getTargetNamespace(), type.getSimpleName() + "Binding"));
        result.setUndefined(false);
        if (type.isAnnotationPresent(SOAPBinding.class)) {
            SOAPBinding binding = type.getAnnotation(SOAPBinding.class);
            style = binding.style();
            use = binding.use();
            parameterStyle = binding.parameterStyle();
        }
        // For the SOAP 1.2 and HTTP binding URIs, and for any other value, no SOAP extension is
        // attached; only the plain binding is added.
        if (type.isAnnotationPresent(BindingType.class)) {
            BindingType binding = type.getAnnotation(BindingType.class);
            if (binding.value().equals("http://schemas.xmlsoap.org/wsdl/soap/http")) {
                setupSOAPBinding(result, wsdl.getExtensionRegistry());
            } else if (binding.value().equals("http://www.w3.org/2003/05/soap/bindings/HTTP/")) {
                log.warn("SOAP 1.2 Binding not supported.");
            } else if (binding.value().equals("http://www.w3.org/2004/08/wsdl/http")) {
                log.warn("HTTP Binding not supported.");
            }
        } else {
            setupSOAPBinding(result, wsdl.getExtensionRegistry());
        }

        wsdl.addBinding(result);
        return result;
    }

    /**
     * Creates the binding extension through the definition's extension registry. It uses the
     * current style and the SOAP-over-HTTP transport.
     */
    protected void setupSOAPBinding(Binding b, ExtensionRegistry reg) throws WSDLException {
        javax.wsdl.extensions.soap.SOAPBinding soapBinding = (javax.wsdl.extensions.soap.SOAPBinding)
                reg.createExtension(Binding.class, new QName(
                        "http://schemas.xmlsoap.org/wsdl/soap/", "binding"));
        soapBinding.setStyle(style.toString());
        soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
        b.addExtensibilityElement(soapBinding);
    }

    protected void addSchemaType(Class<?> clazz, Definition wsdl) {
        // Skipping a type already recorded stops the recursion. For example, a class with a field
        // of its own type is recorded once, and the field's visit returns here.
        if (context.getTypes().contains(clazz)) return;

        if (clazz.isAnnotationPresent(XmlRootElement.class) || clazz.isAnnotationPresent(XmlType.class)) {
            context.addType(clazz);
            for (Field field : clazz.getDeclaredFields()) {
                addSchemaType(field.getType(), wsdl);
            }
        }
    }

    /**
     * Builds the "<operation>RequestMessage" message with one part per parameter. annotations[i]
     * must belong to types[i], so both arrays need the same length.
     */
    protected void parseInputs(Class<?>[] types, Annotation[][] annotations, Definition wsdl, Operation operation) {
        Message message = wsdl.createMessage();
        message.setUndefined(false);
        message.setQName(new QName(wsdl.getTargetNamespace(), operation.getName() + "RequestMessage"));
        wsdl.addMessage(message);

        Input input = wsdl.createInput();
        input.setMessage(message);

        // The index counts only the parameters that become parts. For example, the parameters
        // (@Context headers, String, Order) give parts parameter0 for the String and parameter1
        // for the Order.
        int index = 0;
        for (int i = 0; i < types.length; i++) {
            // JAX-RS @Context parameters are injected by the runtime and are not part of the SOAP
            // message, so they get no part.
            Context contextParam = (Context) inspector.getAnnotation(Context.class, annotations[i]);
            if(contextParam==null) {
                Class type = types[i];
                addSchemaType(type, wsdl);
                Part part = wsdl.createPart();
                WebParam param = (WebParam) inspector.getAnnotation(WebParam.class, annotations[i]);
                if (param != null && !param.partName().isEmpty()) {
                    part.setName(param.partName());
                } else {
                    part.setName("parameter" + index);
                }
                // isPrimitive decides the part kind: those types are referenced by type name, and
                // all others by element name.
                if (isPrimitive(type)) {
                    part.setTypeName(getTypeQName(type, wsdl));
                } else {
                    addSchemaType(type, wsdl);
                    part.setElementName(getTypeQName(type, wsdl));
                }
                message.addPart(part);
                index++;
            }
        }

        operation.setInput(input);
    }

    protected void parseOutput(Class<?> type, Annotation[] annotations, Definition wsdl, Operation operation) {
        if (type != Void.class && type != void.class) {
            Message message = wsdl.createMessage();
            message.setQName(new QName(wsdl.getTargetNamespace(), operation.getName() + "ResponseMessage"));
            message.setUndefined(false);
            Output output = wsdl.createOutput();
            output.setMessage(message);
            Part part = wsdl.createPart();
            WebResult result = (WebResult) inspector.getAnnotation(WebResult.class, annotations);
            if (result != null && !result.partName().isEmpty()) {
                part.setName(result.partName());
            } else {
                part.setName("return");
            }

            if (isPrimitive(type)) {
                part.setTypeName(getTypeQName(type, wsdl));
            } else {
                addSchemaType(type, wsdl);
                part.setElementName(getTypeQName(type, wsdl));
            }

            message.addPart(part);

            operation.setOutput(output);
            wsdl.addMessage(message);

            addSchemaType(type, wsdl);
        }
    }

    /**
     * Resets the context, ensures the XML Schema and WSDL SOAP namespaces have prefixes, and
     * builds each singleton's class and then each class. When schema generation is on and types
     * were collected, it then fills the types section. Returns the context for this call.
     */
    public ApplicationContext buildWSDL(Set<Object> singletons, Set<Class<?>> classes, Definition wsdl) throws Exception {
        // A fresh context means the type cache in addSchemaType only covers this call, so types
        // recorded by earlier calls are collected again.
        context = new SimpleApplicationContext();
        // A prefix is added only when the URI has none yet, so a prefix the caller already
        // declared is kept.
        if (wsdl.getPrefix("http://www.w3.org/2001/XMLSchema") == null) {
            wsdl.addNamespace(XS_PREFIX, "http://www.w3.org/2001/XMLSchema");
        }
        if (wsdl.getPrefix("http://schemas.xmlsoap.org/wsdl/soap/") == null) {
            wsdl.addNamespace(WSDL_SOAP_PREFIX, "http://schemas.xmlsoap.org/wsdl/soap/");
        }

        // Singletons are inspected through their runtime class.
        if (singletons != null) {
            for (Object singleton : singletons) {
                buildWSDL(singleton.getClass(), wsdl);
            }
        }

        if (classes != null) {
            for (Class clazz : classes) {
                buildWSDL(clazz, wsdl);
            }
        }

        // Schemas are generated only when the context reports packages for the types collected in
        // this call.
        if (generateSchema && !context.getPackages().isEmpty()) {
            Types types = wsdl.getTypes();
            if (types == null) {
                types = wsdl.createTypes();
                wsdl.setTypes(types);
            }

            Set<Schema> schemas = getSchemas(context);
            if (schemas != null) {
                for (Schema schema : schemas) {
                    // Schemas whose target namespace is already in the types section are skipped,
                    // so building into a shared definition adds each at most once.
                    if (!isSchemaPresent(types, new QName(schema.getElement().getAttribute("targetNamespace"), "schema"))) {
                        types.addExtensibilityElement(schema);
                    }
                }
            }
            for (QName namespace : context.getNamespaces()) {
                wsdl.addNamespace(namespace.getPrefix(), namespace.getNamespaceURI());
            }

        }

        return context;
    }

    protected String getTargetNamespace(Class<?> target) {
        Class actualTarget = inspector.getAnnotatedClass(target, WebService.class);
        if (actualTarget != null) {
            return getTargetNamespace(actualTarget.getPackage(), "urn:" + actualTarget.getPackage().getName());
        } else {
            log.warn("No class/interface in target hierarchy is annotated with @WebService for [" + target.getName() + "]");
            return "unknown";
        }
    }


    @SuppressWarnings({"unchecked"})
    protected void buildWSDL(Class<?> clazz, Definition wsdl) throws WSDLException, ClassNotFoundException {
        Binding binding;
        WebService service = (WebService) inspector.getAnnotation(clazz, WebService.class);
        if (service != null) {
            // first process the endpoint interface, if present
            if (!StringUtils.isEmpty(service.endpointInterface())) {
                // The interface name from the annotation is loaded through the bundle context set
                // on this parser.
                Class endpointInterface = ctx.getBundle().loadClass(service.endpointInterface());
                service = (WebService) inspector.getAnnotation(endpointInterface, WebService.class);
                if (service != null) {
                    binding = parseService(endpointInterface, wsdl);
                    parseExportedMethods(endpointInterface, wsdl, binding);
                    return;
                }
            }
            // otherwise use the annotated class from the implementation hierarchy
            binding = parseService(clazz, wsdl);
            clazz = inspector.getAnnotatedClass(clazz, WebService.class);
            parseExportedMethods(clazz, wsdl, binding);
        }
    }

}
