/*
 * Wraps a classpath resource path and opens it through this class's class loader.
 */
package se.telsatia.breeze.util;

import java.io.InputStream;

public class ClasspathResource {
    private final String resourcePath;

    public ClasspathResource(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public InputStream inputStream() {
        // Returns null when the resource isn't found; each call opens a new stream that the caller
        // must close.
        return ClasspathResource.class.getClassLoader().getResourceAsStream(resourcePath);
    }
}
