package com.ixroza.jbi.jaxrs.wsdl.impl;

import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlSchema;
import javax.xml.namespace.QName;

/**
 * A simple application context implementation for the WSDL generator.
 * <p/>
 * This application context is used to build the information regarding the various supported types
 * by the application intended to be exposed as a WSDL service.  The context is used to generate
 * the required schemas and perform table lookups to associate package namespaces to their locally
 * scoped prefixes.
 */
public class SimpleApplicationContext implements ApplicationContext {
    /**
     * Every class added through addType, kept apart from the per-package sets.
     */
    private Set<Class<?>> classes = new HashSet<Class<?>>();
    private Set<QName> namespaces = new HashSet<QName>();
    private Map<Package, PackageInfo> packages = new HashMap<Package, PackageInfo>();
    /**
     * Counter for generated prefixes; each call to generatePrefix increases it first, so the first
     * prefix is "ns1".
     */
    private int prefixIndex = 0;

    /**
     * Create an empty application context
     */
    public SimpleApplicationContext() {
    }

    /**
     * Construct an application context from a set of classes
     *
     * @param classes The classes to add
     */
    public SimpleApplicationContext(Set<Class> classes) {
        // Classes are added through addType, so each package is registered and given a prefix on
        // first sight.
        for (Class clazz : classes) {
            addType(clazz);
        }
    }

    protected String getTargetNamespace(Package pkg, String defaultValue) {
        if (pkg.isAnnotationPresent(XmlSchema.class)) {
            XmlSchema schema = pkg.getAnnotation(XmlSchema.class);
            // The @XmlSchema namespace defaults to "", so an annotated package with no namespace
            // gets the urn fallback.
            if (!schema.namespace().isEmpty()) {
                return schema.namespace();
            }
        }
        return defaultValue;
    }

    /**
     * Create a new package info object to represent the namespace and prefixes required for a package
     *
     * @param pkg The package to add to the application context
     * @return A new PackageInfo object representing the package
     */
    public PackageInfo addPackage(Package pkg) {
        PackageInfo result = packages.get(pkg);
        if (result == null) {
            // With no @XmlSchema, the namespace is built from the package name; for example,
            // com.acme gives "urn:com.acme".
            String targetNamespace = getTargetNamespace(pkg, "urn:" + pkg.getName());
            result = new SimplePackageInfo(targetNamespace, pkg, this);
            packages.put(pkg, result);

            // A package's namespaces are merged into the context only once, when the package is
            // first added.
            namespaces.addAll(result.getNamespaces());
        }
        return result;
    }

    /**
     * Add a type to the package info and the application context
     *
     * @param type The class type to add
     */
    public void addType(Class<?> type) {
        classes.add(type);
        PackageInfo pkg = addPackage(type.getPackage());
        pkg.getClasses().add(type);
    }

    /**
     * Get all of the relevant type classes
     *
     * @return A list of all of the classes that are relevant to this application context
     */
    @Override
    public Set<Class<?>> getTypes() {
        return classes;
    }

    /**
     * Set the classes to use
     *
     * @param classes The class to use
     */
    public void setClasses(Set<Class<?>> classes) {
        // Only the returned set is replaced; the package infos and their class sets stay as they
        // were.
        this.classes = classes;
    }

    /**
     * Get all of the package info objects mapped into this context
     *
     * @return A list of all relevant package information
     */
    @Override
    public Set<PackageInfo> getPackages() {
        // A new set is returned each time, so changes to it do not affect the package map.
        return new HashSet<PackageInfo>(packages.values());
    }

    /**
     * Get the package info for a specific package
     *
     * @param pkg The package to inspect
     * @return The associated package or null
     */
    @Override
    public PackageInfo getPackage(Package pkg) {
        return packages.get(pkg);
    }

    /**
     * Get all known namespaces for the application context
     *
     * @return The namespaces associated with this application context
     */
    @Override
    public Set<QName> getNamespaces() {
        return namespaces;
    }

    /**
     * Generate a new namespace prefix.  The prefixes are automatically incremented.
     *
     * @return A prefix to assign to a schema or package
     */
    @Override
    public String generatePrefix() {
        // Prefixes are unique within a context, given in the order packages are added: ns1, ns2
        // and so on.
        return "ns" + ++prefixIndex;
    }
}
