package com.ixroza.lang;


/**
 * A class loader that asks each of its loaders in turn, after the bootstrap loader.
 */
public class CompositeClassLoader extends ClassLoader {
    private final ClassLoader[] loaders;

    public CompositeClassLoader(ClassLoader[] loaders) {
        // A null parent sends lookups to the bootstrap loader first, so the given loaders are
        // asked only for classes it cannot find.
        super(null);
        this.loaders = loaders;
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (ClassLoader loader : loaders) {
            // A thread's context loader may be unset.
            if (loader == null) {
                continue;
            }
            try {
                // The first loader that finds the class wins, in array order; each loader applies
                // its own parent delegation.
                return loader.loadClass(name);
            } catch (ClassNotFoundException e) {
                // try the next loader
            }
        }
        // Only the name is reported; each loader's own failure is dropped.
        throw new ClassNotFoundException(name);
    }
}
