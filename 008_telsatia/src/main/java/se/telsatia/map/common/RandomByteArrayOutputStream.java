package se.telsatia.map.common;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream with available and getArray functions to remove
 * the need for toByteArray to create a new array
 */
public class RandomByteArrayOutputStream extends ByteArrayOutputStream {

    public RandomByteArrayOutputStream(int n) {
        super(n);
    }

    /**
     * Check how much unused capacity remains in this buffer.
     *
     * @return the amount of available (remaining) bytes.
     */
    public final synchronized int available() {
        // This is free room in the backing array before the next write must grow it, not bytes
        // waiting to be read.
        return buf.length - count;
    }


    /**
     * Returns the internal byte array
     *
     * @return the array of bytes in this buffer.
     */
    public final synchronized byte[] getArray() {
        // Returns the live backing array with no copy. Only the first size() bytes are valid, and
        // a later write that grows the buffer replaces it.
        return buf;
    }
}
