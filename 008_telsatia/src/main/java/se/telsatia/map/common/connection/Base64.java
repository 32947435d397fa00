package se.telsatia.map.common.connection;

/**
 * Base64 encoding of streamed data.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Writes the Base64 text of the bytes written to it into the wrapped stream; close() writes the
     * last characters and closes the wrapped stream.
     */
    public static class OutputStream extends java.io.FilterOutputStream {

        public OutputStream(java.io.OutputStream out) {
            // The JDK encoder wraps the stream, so every byte passes through it.
            super(java.util.Base64.getEncoder().wrap(out));
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            // FilterOutputStream would write the array byte by byte; this passes it whole to the
            // encoder.
            out.write(b, off, len);
        }
    }
}
