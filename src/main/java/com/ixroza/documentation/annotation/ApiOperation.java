package com.ixroza.documentation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a resource method; written into the documentation of its WSDL binding operation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiOperation {
    /** The display name; blank gives "METHOD location". */
    String nickname() default "";
    /**
     * Both default to empty; an operation may give a summary without a description.
     */
    String description() default "";
    String summary() default "";
}
