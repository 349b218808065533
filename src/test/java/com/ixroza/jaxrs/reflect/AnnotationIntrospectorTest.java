/*
 * Checks that the introspector resolves an implementing method to the superclass or interface
 * declaration carrying a given annotation, and finds class annotations inherited through
 * superclasses and interfaces. The nested types form a small hierarchy in which the annotations
 * sit only on Base and Api, while Middle and Leaf hold the implementations.
 */
package com.ixroza.jaxrs.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.junit.Test;

/**
 * J13: annotated methods and class annotations are found up the superclass chain and interfaces.
 */
public class AnnotationIntrospectorTest {
    @Path("api")
    interface Api {
        @GET
        String read();
    }

    @Produces("text/plain")
    abstract static class Base {
        @GET
        public abstract String list();
    }

    abstract static class Middle extends Base implements Api {
        public String read() {
            return "r";
        }
    }

    static class Leaf extends Middle {
        public String list() {
            return "l";
        }

        public String other() {
            return "o";
        }
    }

    @Test
    public void findsMethodsAndClassAnnotationsUpTheHierarchy() throws Exception {
        AnnotationIntrospector introspector = new AnnotationIntrospector();
        // Leaf.list has no annotation of its own, so the search reaches Base and returns Base's
        // declaration.
        assertEquals(Base.class.getMethod("list"), introspector.getMethod(Leaf.class.getMethod("list"), GET.class));
        assertEquals(Api.class.getMethod("read"), introspector.getMethod(Middle.class.getMethod("read"), GET.class));
        // A method with no annotated declaration anywhere in the hierarchy yields null.
        assertNull(introspector.getMethod(Leaf.class.getMethod("other"), GET.class));

        // Path is only on the interface Api, which Leaf reaches through Middle.
        assertEquals("api", ((Path)introspector.getAnnotation(Leaf.class, Path.class)).value());
        assertEquals("text/plain", ((Produces)introspector.getAnnotation(Leaf.class, Produces.class)).value()[0]);
        assertNull(introspector.getAnnotation(Leaf.class, Deprecated.class));
    }
}
