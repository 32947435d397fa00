/*
 * Checks that a target file made of a title line, a count, that many bands and then that many
 * intensities becomes a list that pairs each band with its intensity as a fraction.
 */
package se.telsatia.breeze.hardware;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalibratedReflectanceTargetListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void countPrefixedFileWithTitleRowPairsBandsWithIntensities() throws Exception {
        File file = folder.newFile("target.txt");
        // With a count of 3, the bands 400, 500 and 600 pair in order with 50, 60 and 70, which
        // read back as 0.5, 0.6 and 0.7.
        Files.write(file.toPath(), List.of("Target", "3", "400", "500", "600", "50", "60", "70"));

        CalibratedReflectanceTargetList list = CalibratedReflectanceTargetList.fromTargetFile(file);

        assertEquals(3, list.size());
        assertEquals(400, list.get(0).band);
        assertEquals(0.5f, list.get(0).intensity, 1e-6f);
        assertEquals(600, list.get(2).band);
        assertEquals(0.7f, list.get(2).intensity, 1e-6f);
    }
}
