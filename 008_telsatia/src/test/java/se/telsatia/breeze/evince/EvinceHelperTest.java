/*
 * Checks that importing an ENVI image through its header writes a measurement header that keeps
 * the source size. Samples become the pixel width, lines the frame count and bands the band count.
 * The result is read back from measurement.hdr beside the destination raw.
 */
package se.telsatia.breeze.evince;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;

/**
 * Import Images of an ENVI image chosen by its header file reads the image from its data file.
 */
public class EvinceHelperTest extends EvinceTestSetUp {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Test
    public void importByHeaderFileWritesTheImage() throws Exception {
        File hdr = tempFolder.newFile("S11.hdr");
        Files.writeString(hdr.toPath(), "ENVI\nsamples = 4\nlines = 3\nbands = 2\nheader offset = 0\n"
                + "file type = ENVI Standard\ndata type = 4\ninterleave = bil\nbyte order = 0\n");
        // 4 samples x 3 lines x 2 bands x 4 bytes per value (ENVI data type 4) gives 96 zero
        // bytes, exactly what the header describes.
        Files.write(new File(tempFolder.getRoot(), "S11.raw").toPath(), new byte[4 * 3 * 2 * 4]);
        File dest = new File(tempFolder.getRoot(), "S11/measurement.raw");

        EvinceHelper.importUsingEvince(BreezeProgressManager.createEmpty(), hdr, dest);

        RawHeader header = new RawHeader(new File(dest.getParentFile(), "measurement.hdr"));
        assertEquals(4, header.pixelWidth().value);
        assertEquals(3, header.frameCount().value);
        assertEquals(2, header.bandCount().value);
    }
}
