/*
 * Describes what a WSDL build gathered: the classes it collected, grouped by package, with each
 * package's prefix and namespace, and the namespace QNames to declare in the definition.
 */
package com.ixroza.jbi.jaxrs.wsdl;

import java.util.Set;

import javax.xml.namespace.QName;

public interface ApplicationContext {

    Set<Class<?>> getTypes();

    Set<PackageInfo> getPackages();

    PackageInfo getPackage(Package pack);

    Set<QName> getNamespaces();

    String generatePrefix();

    interface PackageInfo {

        public String getName();

        public String getPrefix();

        public String getNamespace();

        public Set<Class<?>> getClasses();

        public Set<QName> getNamespaces();

        public Package getPackage();

    }


}
