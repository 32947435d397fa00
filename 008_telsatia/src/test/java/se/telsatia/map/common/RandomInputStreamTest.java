/*
 * Writes one compressed data block of 5000 zero bytes, then copies that block through a reader
 * into a second file and checks the copy's length.
 */
package se.telsatia.map.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

import se.telsatia.map.datasetcontainer.MemoryInterface;

public class RandomInputStreamTest {

    @Test
    public void copiesWholeCompressedBlock() throws Exception {
        File in = File.createTempFile("block", ".in");
        File out = File.createTempFile("block", ".out");
        // The test never deletes the two files itself, so they are removed when the JVM exits.
        in.deleteOnExit();
        out.deleteOnExit();

        RandomOutputStream writer = new RandomOutputStream(in, false, null);
        writer.useCompression(true);
        writer.beginDataBlock();
        for (int i = 0; i < 5000; i++) {
            writer.WriteBlockByte((byte) 0);
        }
        writer.endDataBlock();
        writer.close();

        // The MemoryInterface is a dynamic proxy. getBlockBegin answers 0, the offset where the
        // block was written, and every other method returns null.
        MemoryInterface block = (MemoryInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MemoryInterface.class },
                (proxy, method, args) -> method.getName().equals("getBlockBegin") ? 0L : null);
        RandomInputStream reader = new RandomInputStream(in, null);
        RandomOutputStream copy = new RandomOutputStream(out, false, null);
        reader.copyDataBlock(block, copy);
        copy.close();
        reader.close();

        // 13 header bytes, then the 5000 inflated bytes uncompressed
        assertEquals(13 + 5000, out.length());
    }
}
