package com.ixroza.jaxrs.application;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.apache.wink.common.internal.application.ApplicationFileLoader;

/**
 * A JAX-RS application over given classes and singletons. With the providers "default", the
 * singletons also hold one instance of each of Wink's core entity providers.
 */
public class WinkApplication extends Application {
    /**
     * Only this exact, case-sensitive value adds Wink's core providers. Null or any other value
     * returns the singletons as given.
     */
    private static final String DEFAULT_PROVIDERS = "default";

    private final Set<Class<?>> classes;
    private final Set<Object> singletons;
    private String providers;

    public WinkApplication(Set<Class<?>> classes, Set<Object> singletons) {
        this.classes = classes;
        this.singletons = singletons;
    }

    public WinkApplication(Set<Class<?>> classes, Set<Object> singletons, String providers) {
        this(classes, singletons);
        this.providers = providers;
    }

    public void setProviders(String providers) {
        this.providers = providers;
    }

    @Override
    public Set<Class<?>> getClasses() {
        return classes;
    }

    @Override
    public Set<Object> getSingletons() {
        if (!DEFAULT_PROVIDERS.equals(providers)) {
            return singletons;
        }
        // The given set is copied, so it is left untouched. LinkedHashSet keeps the given
        // singletons ahead of the core providers.
        Set<Object> result = new LinkedHashSet<Object>(singletons);
        try {
            // Wink's list of its core providers: META-INF/core/wink-providers.
            for (Class<?> provider : new ApplicationFileLoader(true).getClasses()) {
                // Every call builds new instances, so each core provider needs a no-argument
                // constructor.
                result.add(provider.getDeclaredConstructor().newInstance());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create Wink's core providers", e);
        }
        return result;
    }
}
