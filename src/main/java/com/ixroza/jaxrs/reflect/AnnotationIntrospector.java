/*
 * Searches a class hierarchy for an annotation or a method, climbing superclasses below Object
 * first and interfaces after. Each lookup returns the first hit in that order, or null when
 * nothing matches.
 */
package com.ixroza.jaxrs.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class AnnotationIntrospector {
    
    /**
     * Returns the method itself if annotated; otherwise the first same-named method declared by a
     * superclass, nearest first, then by a direct interface of the declaring class. Matching is by
     * name alone, so overloads are not told apart.
     */
    public Method getMethod(Method method,Class annotation) {
        if(method.isAnnotationPresent(annotation))
            return method;
        Class clazz = method.getDeclaringClass();
        Method m;
        for(Class sup = clazz.getSuperclass(); sup != null && sup != Object.class; sup = sup.getSuperclass()) {
            m = getMethod(sup,method.getName());
            if(m != null)
                return m;
        }
        Class[] interfaces = clazz.getInterfaces();
        if(interfaces != null) {
            for(Class intf : interfaces) {
                m = getMethod(intf,method.getName());
                if(m != null)
                    return m;
            }
        }
        return null;
        
    }
    
    /**
     * Depth-first: the superclass's whole branch, including its interfaces, is searched before
     * this class's own interfaces.
     */
    public Annotation getAnnotation(Class clazz,Class annotation) {
        if(clazz.isAnnotationPresent(annotation))
            return clazz.getAnnotation(annotation);
        Annotation ann;
        if(clazz.getSuperclass() != null && clazz.getSuperclass()!= Object.class) {
            ann = getAnnotation(clazz.getSuperclass(),annotation);
            if(ann != null)
                return ann;
        }
        Class[] interfaces = clazz.getInterfaces();
        if(interfaces != null) {
            for(Class intf : interfaces) {
                ann = getAnnotation(intf,annotation);                
                if(ann != null)
                    return ann;
            }
        }
        return null;
        
    }
    
    /**
     * getDeclaredMethods has no defined order, so with overloads any one of them may be returned;
     * inherited methods are not searched here.
     */
    protected Method getMethod(Class clazz, String name) {
        Method[] methods = clazz.getDeclaredMethods();
        for(Method m : methods) {
            if(m.getName().equals(name))
                return m;
        }
        return null;
    }
    
}
