package com.ixroza.jbi.jaxrs.wsdl.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * A helper for getting annotations from classes and their superclasses and interfaces
 */
public class AnnotationInspector {

    /**
     * Get an annotation from a method
     *
     * @param method The method to evaluate
     * @param annotation The annotation class to look for
     * @return The annotation or null if it cannot be found
     */
    public Annotation getAnnotation(Method method, Class annotation) {
        // The search order is the method itself, then a same-named method in the superclass, then
        // same-named methods in the interfaces, each searched recursively.
        if (method.isAnnotationPresent(annotation)) {
            return method.getAnnotation(annotation);
        }
        Class clazz = method.getDeclaringClass();
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            // Methods are matched only by name, so with overloads the first declared method of
            // that name is used, whatever its parameters.
            Method m = getMethod(clazz.getSuperclass(), method.getName());
            if (m != null) {
                Annotation ann = getAnnotation(m, annotation);
                if (ann != null) {
                    return ann;
                }
            }
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class intf : interfaces) {
                Method m = getMethod(intf, method.getName());
                if (m != null) {
                    Annotation ann = getAnnotation(m, annotation);
                    if (ann != null) {
                        return ann;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get an annotation from a class
     *
     * @param clazz The class to evaluate
     * @param annotation The annotation class to look for
     * @return The annotation or null if it cannot be found
     */
    public Annotation getAnnotation(Class clazz, Class annotation) {
        // When the annotation is not directly on the class, the search moves to the first
        // superclass or interface that has it.
        if (!clazz.isAnnotationPresent(annotation)) {
            clazz = getAnnotatedClass(clazz, annotation);
        }
        // clazz is null when no class in the hierarchy has the annotation.
        if (clazz != null && clazz.isAnnotationPresent(annotation)) {
            return clazz.getAnnotation(annotation);
        }
        return null;
    }

    /**
     * Get a specific annotation from an array of annotations
     *
     * @param type The type to search for
     * @param annotations The list of annotations to inspect
     * @return The found annotation or null if it cannot be found
     */
    public Annotation getAnnotation(Class type, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().equals(type)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Search the superclass and interfaces of a class to determine where the annotation is declared
     *
     * @param clazz The class to search
     * @param annotation The annotation to search for
     * @return The class in which the annotation is defined or null if it cannot be found
     */
    public Class<?> getAnnotatedClass(Class<?> clazz, Class annotation) {
        if (clazz.isAnnotationPresent(annotation)) {
            return clazz;
        }
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            // Every ancestor is searched, and the class that declares the annotation is returned.
            Class<?> declaring = getAnnotatedClass(clazz.getSuperclass(), annotation);
            if (declaring != null) {
                return declaring;
            }
        }
        // The superclass is checked before the interfaces, and interfaces are checked in their
        // declared order.
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class intf : interfaces) {
                Class<?> declaring = getAnnotatedClass(intf, annotation);
                if (declaring != null) {
                    return declaring;
                }
            }
        }
        return null;
    }

    /**
     * Search the superclass and interfaces of a method to determine where the annotation is declared
     *
     * @param method The method to evaluate
     * @param annotation The annotation class to look for
     * @return The method on which the annotation is declared or null if it cannot be found
     */
    public Method getMethod(Method method, Class annotation) {
        if (method.isAnnotationPresent(annotation)) {
            return method;
        }
        Class clazz = method.getDeclaringClass();
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            Method m = getMethod(clazz.getSuperclass(), method.getName());
            if (m != null) {
                m = getMethod(m, annotation);
                if (m != null) {
                    return m;
                }
            }
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class intf : interfaces) {
                Method m = getMethod(intf, method.getName());
                if (m != null) {
                    m = getMethod(m, annotation);
                    if (m != null) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get a method by name from a class
     *
     * @param clazz The class to get the method from
     * @param name The name of the method to find
     * @return The found method or null if it cannot be found
     */
    protected Method getMethod(Class clazz, String name) {
        // Methods declared on this class come first; if several share the name, the first one
        // returned by reflection wins. A class that does not declare it is searched through, to its
        // superclass and then its interfaces.
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            Method m = getMethod(clazz.getSuperclass(), name);
            if (m != null) {
                return m;
            }
        }
        for (Class intf : clazz.getInterfaces()) {
            Method m = getMethod(intf, name);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

}
