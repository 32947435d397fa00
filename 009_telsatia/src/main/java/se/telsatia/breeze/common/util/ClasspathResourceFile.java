/*
 * Turns a classpath resource name into a File pointing at the resource's location. The static from
 * methods check the class loader first and fall back to a plain File for names it cannot find.
 */
package se.telsatia.breeze.common.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ClasspathResourceFile extends File
{
    public ClasspathResourceFile(String parent, String child)
    {
        // Classpath resource names use "/" as separator, so the parts are joined with it on every
        // platform.
        this(parent + "/" + child);
    }

    public ClasspathResourceFile(String pathname)
    {
        // A name that is not on the classpath gives a null URL, and toPath then throws
        // NullPointerException; from avoids this by checking first.
        super(toPath(ClasspathResourceFile.class.getClassLoader().getResource(pathname)));
    }

    private static String toPath(URL url)
    {
        try
        {
            // File(URI) accepts only "file" URIs. A resource inside a jar throws
            // IllegalArgumentException, and the raw, still-encoded URL path is returned instead.
            return new File(url.toURI()).getPath();
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return url.getPath();
        }
    }

    public static File[] from(String[] path)
    {
        File[] r = new File[path.length];
        for (int n = 0; n < path.length; n++)
            r[n] = from(path[n]);
        return r;
    }

    public static File from(String parent, String child)
    {
        return from(parent + "/" + child);
    }

    public static File from(String pathname)
    {
        // A classpath resource takes precedence over a filesystem file of the same name.
        if (isResource(pathname))
            return new ClasspathResourceFile(pathname);
        else
            return new File(pathname);
    }

    private static boolean isResource(String pathname)
    {
        return ClasspathResourceFile.class.getClassLoader().getResource(pathname) != null;
    }

}
