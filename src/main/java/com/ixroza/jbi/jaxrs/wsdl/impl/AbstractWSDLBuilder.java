package com.ixroza.jbi.jaxrs.wsdl.impl;

import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ixroza.jaxrs.annotations.ServiceName;
import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
import com.ixroza.jbi.jaxrs.wsdl.WSDLBuilder;

import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.ws.rs.Path;
import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An abstract base class for WSDL builders
 */
public abstract class AbstractWSDLBuilder implements WSDLBuilder {
    /**
     * Lookup table from Java types to built-in XML Schema type names; it is filled once in the
     * static block and only read afterwards, so lookups need no locking.
     */
    private static Map<Class<?>, QName> primitives = new HashMap<Class<?>, QName>();

    static {
        primitives.put(String.class, new QName("http://www.w3.org/2001/XMLSchema", "string"));
        primitives.put(Boolean.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        primitives.put(Integer.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "integer"));
        primitives.put(Long.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "long"));
        primitives.put(Short.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "short"));
        primitives.put(Float.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "float"));
        primitives.put(Double.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "double"));
        primitives.put(Byte.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "byte"));
        primitives.put(Character.TYPE, new QName("http://www.w3.org/2001/XMLSchema", "unsignedShort"));
        primitives.put(BigInteger.class, new QName("http://www.w3.org/2001/XMLSchema", "integer"));
        primitives.put(BigDecimal.class, new QName("http://www.w3.org/2001/XMLSchema", "decimal"));
        primitives.put(Boolean.class, new QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        primitives.put(Integer.class, new QName("http://www.w3.org/2001/XMLSchema", "integer"));
        primitives.put(Long.class, new QName("http://www.w3.org/2001/XMLSchema", "long"));
        primitives.put(Short.class, new QName("http://www.w3.org/2001/XMLSchema", "short"));
        primitives.put(Float.class, new QName("http://www.w3.org/2001/XMLSchema", "float"));
        primitives.put(Double.class, new QName("http://www.w3.org/2001/XMLSchema", "double"));
        primitives.put(Byte.class, new QName("http://www.w3.org/2001/XMLSchema", "byte"));
        primitives.put(Character.class, new QName("http://www.w3.org/2001/XMLSchema", "unsignedShort"));
        primitives.put(Calendar.class, new QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
        primitives.put(Date.class, new QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
        primitives.put(QName.class, new QName("http://www.w3.org/2001/XMLSchema", "QName"));
        primitives.put(URI.class, new QName("http://www.w3.org/2001/XMLSchema", "anyURI"));
        // XMLGregorianCalendar maps to anySimpleType rather than dateTime, because its value may
        // carry only part of a date or time.
        primitives.put(XMLGregorianCalendar.class, new QName("http://www.w3.org/2001/XMLSchema", "anySimpleType"));
        primitives.put(Duration.class, new QName("http://www.w3.org/2001/XMLSchema", "duration"));
        primitives.put(Image.class, new QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        // Object is in the table, so isPrimitive(Object.class) is true and getTypeQName returns
        // xsd:anyType for it without looking at annotations.
        primitives.put(Object.class, new QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        primitives.put(DataHandler.class, new QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        primitives.put(Source.class, new QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        primitives.put(UUID.class, new QName("http://www.w3.org/2001/XMLSchema", "string"));
    }

    /**
     * Determines if a class is native to XML schema
     *
     * @param clazz The class to evaluate
     * @return True if the class is native to xml schema, false otherwise
     */
    protected boolean isPrimitive(Class clazz) {
        // The match is exact on the class: a subclass of a listed type, such as a Calendar
        // subclass, is not treated as native.
        return primitives.containsKey(clazz);
    }

    /**
     * Builds a QName representing a simple type
     *
     * @param type       The class to be converted into a QName
     * @param definition The definition to use for namespace creation
     * @return A new QName
     */
    protected QName getTypeQName(Class<?> type, Definition definition) {
        // Types in the table win over any JAXB annotation they might carry.
        QName result = primitives.get(type);

        if (result == null) {
            XmlRootElement root = type.getAnnotation(XmlRootElement.class);
            if (root != null) {
                // "##default" is the JAXB marker for "not set", so the simple class name is used
                // in its place; for example, @XmlRootElement on class Order gives the local name
                // "Order".
                String name = root.name() != null && !root.name().equals("##default") ? root.name() : type.getSimpleName();
                // With no namespace on the annotation, the package's @XmlSchema namespace is used
                // first, then the WSDL target namespace.
                if (root.namespace() == null || root.namespace().equals("##default")) {
                    XmlSchema schemaAnnotation = type.getPackage().getAnnotation(XmlSchema.class);
                    if (schemaAnnotation != null) {
                        return new QName(schemaAnnotation.namespace(), name);
                    }
                    return new QName(definition.getTargetNamespace(), name);
                } else {
                    result = new QName(root.namespace(), name);
                }
            } else {
                // @XmlType is checked only when @XmlRootElement is absent, and it follows the same
                // name and namespace rules.
                XmlType t = type.getAnnotation(XmlType.class);
                if (t != null) {
                    String name = t.name() != null && !t.name().equals("##default") ? t.name() : type.getSimpleName();
                    if (t.namespace() == null || t.namespace().equals("##default")) {
                        XmlSchema schemaAnnotation = type.getPackage().getAnnotation(XmlSchema.class);
                        if (schemaAnnotation != null) {
                            return new QName(schemaAnnotation.namespace(), name);
                        }
                        return new QName(definition.getTargetNamespace(), name);
                    } else {
                        result = new QName(t.namespace(), name);
                    }
                } else {
                    // An unannotated class falls back to its simple name in the definition's
                    // target namespace.
                    result = new QName(definition.getTargetNamespace(), type.getSimpleName());
                }
            }
        }
        // A namespace named on the type itself gets a prefix, so the definition can be written.
        if (!result.getNamespaceURI().isEmpty() && definition.getPrefix(result.getNamespaceURI()) == null) {
            definition.addNamespace("ns" + definition.getNamespaces().size(), result.getNamespaceURI());
        }
        return result;
    }

    /**
     * Generates schemas using a JAXBContext and a set of classes
     *
     * @param context The application context used for schema generation
     * @return A set of generated schemas
     * @throws JAXBException Thrown if the JAXBContext could not be built or generate schema fails
     * @throws IOException Thrown if writing the schema to a DOMResult fails
     */
    protected Set<Schema> getSchemas(final ApplicationContext context) throws JAXBException, IOException {
        // The caller's context class loader is saved here and put back in the finally block, even
        // if JAXB throws.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            // JAXB locates its implementation through the context class loader, so for this call
            // that loader is set to the one that loaded this builder.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            Set<Class<?>> types = new HashSet<Class<?>>();
            for (ApplicationContext.PackageInfo info : context.getPackages()) {
                // Classes from every package are merged into one set, so a class listed under two
                // packages is passed to JAXB only once.
                types.addAll(info.getClasses());
            }

            final Set<DOMResult> results = new HashSet<DOMResult>();
            JAXBContext jaxb = JAXBContext.newInstance(types.toArray(new Class[types.size()]));
            // JAXB calls the resolver once for each namespace it generates, and each call writes
            // into a fresh in-memory DOM that is collected in results.
            jaxb.generateSchema(new SchemaOutputResolver() {
                @Override
                public Result createOutput(String targetNamespace, String suggestedFilename) throws IOException {
                    DOMResult result = new DOMResult();
                    // An empty system id is set, since JAXB would reject a Result that has none.
                    result.setSystemId("");
                    results.add(result);
                    return result;
                }
            });
            Set<Schema> schemas = new HashSet<Schema>();
            for (DOMResult result : results) {
                // A result whose node was never filled in is skipped.
                if (result.getNode() != null) {
                    Element root = ((Document) result.getNode()).getDocumentElement();
                    Schema schema = new SchemaImpl();
                    schema.setElement(root);
                    schema.setElementType(new QName(root.getNamespaceURI(), root.getLocalName()));
                    schemas.add(schema);
                }
            }
            return schemas;
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    /**
     * Get the target namespace value of a package
     *
     * @param pkg The package to evaluate
     * @param defaultValue The default value to use
     * @return The target namespace to use
     */
    protected String getTargetNamespace(Package pkg, String defaultValue) {
        if (pkg.isAnnotationPresent(XmlSchema.class)) {
            XmlSchema schema = pkg.getAnnotation(XmlSchema.class);
            // The namespace of @XmlSchema defaults to an empty string, not null, so an annotation
            // without a namespace returns defaultValue.
            if (!schema.namespace().isEmpty()) {
                return schema.namespace();
            }
        }
        return defaultValue;
    }

    /**
     * Determines if a schema is already populated into a Types element
     *
     * @param types The types element to inspect
     * @param targetNamespace The namespace to look for
     * @return True if the schema exists, false otherwise
     */
    protected boolean isSchemaPresent(Types types, QName targetNamespace) {
        List<ExtensibilityElement> elements = types.getExtensibilityElements();
        if (elements != null) {
            for (ExtensibilityElement element : elements) {
                if (element instanceof Schema) {
                    Schema schema = (Schema) element;
                    // Schemas are matched on the target namespace of their root element.
                    if (targetNamespace.getNamespaceURI().equals(schema.getElement().getAttribute("targetNamespace"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Generate a port type QName value from a service name namespace and target class name
     *
     * @param serviceName The service QName
     * @param target The target class of the port type
     * @return A new QName representing the port type
     */
    protected QName getPortTypeQName(QName serviceName, Class<?> target) {
        // For example, a service namespace urn:a and a target class Orders give
        // {urn:a}OrdersPortType.
        return new QName(serviceName.getNamespaceURI(), target.getSimpleName() + "PortType");
    }

    /**
     * Get a service name for a target object
     *
     * @param target The target object
     * @return The simple name of the object or its service name annotation
     */
    protected String getServiceName(Class<?> target) {
        AnnotationInspector inspector = new AnnotationInspector();
        ServiceName serviceName = (ServiceName) inspector.getAnnotation(target, ServiceName.class);
        if (serviceName != null) {
            return serviceName.value();
        }
        // A dynamic proxy has a generated name, so the name is taken from the first class or
        // interface in its hierarchy that carries @Path.
        if (Proxy.isProxyClass(target)) {
            Class actualTarget = inspector.getAnnotatedClass(target, Path.class);
            if (actualTarget != null) {
                return actualTarget.getSimpleName();
            }
        }
        return target.getSimpleName();
    }
}
