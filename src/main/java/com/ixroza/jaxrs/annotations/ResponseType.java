package com.ixroza.jaxrs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The entity class a resource method returns, where its declared return type does not say it
 * (a Response, for example).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResponseType {
    /**
     * The class of the entity that the method's Response carries.
     */
    Class<?> value();
}
