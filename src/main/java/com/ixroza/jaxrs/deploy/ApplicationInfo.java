package com.ixroza.jaxrs.deploy;

import java.util.Map;

import javax.ws.rs.core.Application;

import org.osgi.framework.Bundle;

/**
 * What a deployer needs to know of an application: the JAX-RS application, the bundle it comes
 * from, its paths and its properties. All but the application may be null.
 */
public interface ApplicationInfo {
    /**
     * The only member that is never null.
     */
    Application getApplication();

    Bundle getBundle();

    String getBasePath();

    String getContextPath();

    Map<String, String> getProperties();
}
