package se.telsatia.map.common.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;

/**
 * A connection to a web address. Writing to the output stream sends the text as a form post;
 * reading the input stream gives the reply (or the page, when nothing was written).
 */
public class Url {

    /**
     * 15 seconds in milliseconds, used for both connecting and reading.
     */
    private static final int TIMEOUT = 15000;

    private final URLConnection connection;

    public Url(String address) throws IOException {
        this(address, true, true);
    }

    public Url(String address, boolean doOutput, boolean doInput) throws IOException {
        try {
            // A malformed or relative address raises IllegalArgumentException, which is turned
            // into an IOException.
            connection = URI.create(address).toURL().openConnection();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid address: " + address, e);
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoOutput(doOutput);
        connection.setDoInput(doInput);
        // Caches are off, so every request reaches the server.
        connection.setUseCaches(false);
        if (doOutput) {
            // Form encoding: what is written should be URL-encoded name=value pairs.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }
}
