/*
 * Builds WSDL content into a given definition from singleton objects and resource classes.
 */
package com.ixroza.jbi.jaxrs.wsdl;

import java.util.Set;

import javax.wsdl.Definition;

public interface WSDLBuilder {

    public ApplicationContext buildWSDL(
            Set<Object> singletons,
            Set<Class<?>> resources,
            Definition wsdl) throws Exception;

}
