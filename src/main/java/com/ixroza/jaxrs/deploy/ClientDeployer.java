package com.ixroza.jaxrs.deploy;

/**
 * Builds clients for annotated JAX-RS interfaces.
 */
public interface ClientDeployer {
    /** Returns a client implementing the given interface. */
    Object deploy(Class<?> type, ApplicationInfo application) throws Exception;

    void undeploy(ApplicationInfo application) throws Exception;
}
