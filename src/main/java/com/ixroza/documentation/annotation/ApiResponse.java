package com.ixroza.documentation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents one response of a resource method by its status code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiResponse {
    /**
     * The code has no default and must always be given; the other members default to empty.
     */
    int code();
    String description() default "";
    String message() default "";
    String contentType() default "";
}
