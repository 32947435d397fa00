/*
 * Loads a classpath properties resource for a class, returning null when it is absent or
 * unreadable.
 */
package se.telsatia.map;

import java.io.InputStream;
import java.util.Properties;

import se.telsatia.map.common.error.ErrorHandler;

public class PropertiesHelper {

    public static Properties loadProperties(Class classLoader, String filename) {
        // The name resolves relative to the class's package; try-with-resources closes the stream,
        // and any failure is reported and then yields null.
        try (InputStream fis = classLoader.getResourceAsStream(filename)) {
            if (fis != null) {
                Properties prop = new Properties();
                prop.load(fis);
                return prop;
            }
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }

        return null;
    }
}
