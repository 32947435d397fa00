/*
 * Checks two RawHeader cases. A header read from disk, given a description and saved, keeps it on
 * a fresh read. The total size of a large cube is computed without int overflow.
 */
package se.telsatia.breeze.common.util.raw;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;

public class RawHeaderTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testSetDescriptionOnUnreadHeaderIsSaved() throws Exception {
        File hdr = new File(folder.getRoot(), "cube.hdr");
        new RawHeader(hdr, new FrameCount(2), new BandCount(3), new PixelWidth(4), DataSize.SHORT_2,
                new RgbBands(0, 1, 2), new BandNames("400", "500", "600")).save();

        // This header is read from the file, not built in memory, and setDescription must still
        // reach the next save.
        RawHeader header = new RawHeader(hdr);
        header.setDescription("edited");
        header.save();

        assertEquals("edited", new RawHeader(hdr).getDescription());
    }

    @Test
    public void testTotalSizeOfLargeCube() {
        RawHeader header = new RawHeader(new FrameCount(10000), new BandCount(300), new PixelWidth(1000));

        // 10000 frames x 300 bands x 1000 pixels is 3,000,000,000, above Integer.MAX_VALUE of
        // 2,147,483,647, so the product must be taken as long.
        assertEquals(3_000_000_000L, header.getTotalSize());
    }
}
