package com.ixroza.documentation.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a parameter of a resource method; written under its HTTP parameter in the WSDL.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParameter {
    String description() default "";
    String defaultValue() default "";
    /**
     * required and multiple default to false; maximum and minimum are strings, empty when not
     * given.
     */
    boolean required() default false;
    boolean multiple() default false;
    String maximum() default "";
    String minimum() default "";
    /** The values the parameter may take. */
    String[] options() default {};
}
