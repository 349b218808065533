package com.ixroza.jaxrs.deploy;

/**
 * Deploys a JAX-RS application as services.
 */
public interface ApplicationDeployer {
    /** Returns the deployed services. */
    Object deploy(ApplicationInfo application) throws Exception;

    /**
     * Expects the same ApplicationInfo that was given to deploy.
     */
    void undeploy(ApplicationInfo application) throws Exception;
}
