package com.ixroza.documentation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a REST service; written into the documentation of its WSDL service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {
    /**
     * Every member defaults to an empty string, so any subset may be given.
     */
    String description() default "";
    String contact() default "";
    String license() default "";
    String licenseUrl() default "";
    String termsOfServiceUrl() default "";
    String title() default "";
    String version() default "";
    String vendor() default "";
}
