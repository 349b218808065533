/*
 * Runs several WSDL builders in turn against one shared definition and merges what they gathered
 * into one combined context. Each child builds first. Contexts that are null or report no packages
 * are dropped, and the rest are kept in registration order. If schema generation is on, the merged
 * context then drives one pass that writes schemas into the definition's types section and
 * declares its namespaces. Without configured builders the composite does nothing and returns
 * null.
 */
package com.ixroza.jbi.jaxrs.wsdl.builder;

import com.ixroza.jbi.jaxrs.wsdl.ApplicationContext;
import com.ixroza.jbi.jaxrs.wsdl.WSDLBuilder;
import com.ixroza.jbi.jaxrs.wsdl.impl.AbstractWSDLBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

public class CompositeWSDLBuilder extends AbstractWSDLBuilder {

    /**
     * Children in the order they were given; stays null when the no-argument constructor is used.
     */
    private List<WSDLBuilder> builders;

    /**
     * Defaults to on; switch it off when the caller writes the types section itself.
     */
    private boolean generateSchema = true;

    public CompositeWSDLBuilder() {}

    /**
     * Copies the varargs into a list. A null array leaves the field null, which makes buildWSDL
     * return null. Null elements are copied as given.
     */
    public CompositeWSDLBuilder(WSDLBuilder... builders) {
        if (builders != null) {
            this.builders = new ArrayList<WSDLBuilder>();
            for (WSDLBuilder builder : builders) {
                this.builders.add(builder);
            }
        }
    }

    public void setGenerateSchema(boolean generateSchema) {
        this.generateSchema = generateSchema;
    }

    /**
     * Every child writes into the same definition, so later builders see the ports, messages and
     * namespaces added by earlier ones.
     */
    public ApplicationContext buildWSDL(Set<Object> singletons, Set<Class<?>> classes, Definition wsdl) throws Exception {
        if (builders != null) {
            CompositeApplicationContext result = new CompositeApplicationContext();
            for (WSDLBuilder builder : builders) {
                ApplicationContext ctx = builder.buildWSDL(singletons, classes, wsdl);
                // Contexts with no packages add nothing to schema generation, so only contexts
                // that report at least one package are merged.
                if (ctx != null && !ctx.getPackages().isEmpty()) {
                    result.addContext(ctx);
                }
            }
            // Runs after all children, so the schemas cover every package gathered by any of them.
            if (generateSchema) {
                generateSchema(result, wsdl);
            }
            return result;
        } else {
            // Without builders there is no context at all; callers get null, not an empty context.
            return null;
        }
    }

    /**
     * Adds the schemas for the context's packages to the definition's types section, creating that
     * section when missing, then declares every namespace the context reports. When there are no
     * packages, nothing is changed.
     */
    protected void generateSchema(ApplicationContext context, Definition wsdl) throws JAXBException, IOException {
        Set<ApplicationContext.PackageInfo> packages = context.getPackages();
        if (packages != null && !packages.isEmpty()) {
            Types types = wsdl.getTypes();
            // A definition may not have a types section yet; one is created and attached before
            // any schema is added.
            if (types == null) {
                types = wsdl.createTypes();
                wsdl.setTypes(types);
            }

            Set<Schema> schemas = getSchemas(context);
            if (schemas != null) {
                for (Schema schema : schemas) {
                    types.addExtensibilityElement(schema);
                }
            }
            // Each namespace QName carries its prefix, and the prefix and URI are bound together
            // on the definition.
            for (QName namespace : context.getNamespaces()) {
                wsdl.addNamespace(namespace.getPrefix(), namespace.getNamespaceURI());
            }
        }
    }

    /**
     * Read-only view over the merged child contexts. Each set query builds a fresh HashSet union
     * on every call, so entries that are equal across children appear once.
     */
    private class CompositeApplicationContext implements ApplicationContext {

        private List<ApplicationContext> contexts = new ArrayList<ApplicationContext>();

        public void addContext(ApplicationContext context) {
            contexts.add(context);
        }

        public Set<Class<?>> getTypes() {
            Set<Class<?>> result = new HashSet<Class<?>>();
            for (ApplicationContext context : contexts) {
                result.addAll(context.getTypes());
            }
            return result;
        }

        /**
         * For example, if two children both report an equal package entry, the union holds it
         * once.
         */
        public Set<PackageInfo> getPackages() {
            Set<PackageInfo> result = new HashSet<PackageInfo>();
            for (ApplicationContext context : contexts) {
                result.addAll(context.getPackages());
            }
            return result;
        }

        /**
         * Asks children in registration order and returns the first non-null answer, so an earlier
         * child wins when two children know the same package.
         */
        public PackageInfo getPackage(Package pack) {
            for (ApplicationContext context : contexts) {
                PackageInfo result = context.getPackage(pack);
                if (result != null) return result;
            }
            return null;
        }

        public Set<QName> getNamespaces() {
            Set<QName> result = new HashSet<QName>();
            for (ApplicationContext context : contexts) {
                result.addAll(context.getNamespaces());
            }
            return result;
        }

        // delegates to the first registered context
        public String generatePrefix() {
            for (ApplicationContext context : contexts) {
                return context.generatePrefix();
            }
            // Reached only when no context was added.
            return null;
        }
    }

}
