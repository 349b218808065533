package com.ixroza.jbi.jaxrs.wsdl.impl;

import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.namespace.QName;

/**
 * The simple implementation of a package information class
 */
class SimplePackageInfo implements ApplicationContext.PackageInfo {
    private String prefix;
    private Set<Class<?>> classes = new HashSet<Class<?>>();
    private QName packageNamespace;
    private Set<QName> namespaces = new HashSet<QName>();
    private Package pkg;

    /**
     * Construct a new PackageInfo class based on a target namespace and package
     *
     * @param targetNamespace The target namespace for the package
     * @param pkg The package to inspect
     * @param ctx The application context
     */
    public SimplePackageInfo(String targetNamespace, Package pkg, ApplicationContext ctx) {
        // A prefix is taken from the context even when an @XmlNs prefix replaces it below, so
        // getPrefix may differ from the prefix of the package namespace.
        String prefix = ctx.generatePrefix();
        this.prefix = prefix;
        this.pkg = pkg;

        // The QName is used only as a pair of namespace and prefix; its local part is left empty.
        packageNamespace = new QName(targetNamespace, "", prefix);
        XmlSchema schema = pkg.getAnnotation(XmlSchema.class);
        if (schema != null) {
            if (!schema.namespace().isEmpty()) {
                packageNamespace = new QName(schema.namespace(), "", prefix);
            }
            if (schema.xmlns() != null) {
                for (XmlNs ns : schema.xmlns()) {
                    if (ns.namespaceURI() != null && ns.prefix() != null) {
                        // An @XmlNs entry for the package's own namespace replaces the generated
                        // prefix in that namespace's QName.
                        if (ns.namespaceURI().equals(packageNamespace.getNamespaceURI())) {
                            packageNamespace = new QName(ns.namespaceURI(), "", ns.prefix());
                        }
                        namespaces.add(new QName(ns.namespaceURI(), "", ns.prefix()));
                    }
                }
            }
        }
        // The package namespace is always present in namespaces, in addition to any @XmlNs
        // entries.
        namespaces.add(packageNamespace);
    }

    /**
     * Get the prefix used for the package
     *
     * @return The package prefix
     */
    @Override
    public String getPrefix() {
        return prefix;
    }

    /**
     * Get the namespace associated to the package
     *
     * @return The package namespace
     */
    @Override
    public String getNamespace() {
        return packageNamespace.getNamespaceURI();
    }

    /**
     * Get the class types associated to the package
     *
     * @return The package class types
     */
    @Override
    public Set<Class<?>> getClasses() {
        return classes;
    }

    /**
     * Get the name of the package
     *
     * @return The package name
     */
    @Override
    public String getName() {
        return pkg.getName();
    }

    /**
     * Get all of the namespaces for this package
     *
     * @return A list of namespaces
     */
    @Override
    public Set<QName> getNamespaces() {
        return namespaces;
    }

    /**
     * Get the package associated to this info object
     *
     * @return The package
     */
    @Override
    public Package getPackage() {
        return pkg;
    }
}
