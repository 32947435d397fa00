package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class ByteListFromRawTest {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Test(expected = RuntimeException.class)
    public void rawFileShorterThanHeader() throws Exception {
        // Three frames of 2 bands, 2 pixels and 2 bytes are 24 bytes; the raw file is cut to two
        // frames while the header still says three.
        FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(2), new FrameCount(3), DataSize.SHORT_2);
        cube.setDefaultSpectrum(new float[] { 10, 20 });
        File rawFile = new File(tempFolder.getRoot(), "cube.raw");
        cube.save(rawFile);
        try (RandomAccessFile raf = new RandomAccessFile(rawFile, "rw")) {
            // 16 bytes keep two whole frames of 8 bytes, one frame short of the three the header
            // names.
            raf.setLength(16);
        }

        // Only the constructor runs. The test passes if it throws a RuntimeException or any
        // subclass of it.
        new ByteListFromRaw(rawFile);
    }
}
