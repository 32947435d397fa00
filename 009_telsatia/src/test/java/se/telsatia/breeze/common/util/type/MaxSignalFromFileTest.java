/*
 * Writes three one-band, two-pixel frames to a raw file with its header, then reads the file back
 * with MaxSignal.fromFile. Without the flag it must return the largest stored value, 250. With the
 * flag it must return that value raised to 255.
 */
package se.telsatia.breeze.common.util.type;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.raw.RawFileWriter;

public class MaxSignalFromFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void maximumOfARawFileIsRaisedToTheNextFullScaleOnRequest() {
        List<ShortFrame> frames = new ArrayList<>();
        // Each frame gets one value at position (0, 1), and the other position stays zero, so the
        // file's maximum is 250 from the second frame.
        for (float value : new float[] {100, 250, 30}) {
            ShortFrame frame = new ShortFrame(new BandCount(1), new PixelWidth(2), BandNames.fromIndex(1));
            frame.setFrameValue(0, 1, value);
            frames.add(frame);
        }
        File file = RawFileWriter.writeFramesAndHeader(folder.getRoot(), "measurement", frames);

        assertThat(MaxSignal.fromFile(file, false).value, is(250f));
        // With the flag true, 250 is raised to 255, the next full scale as the test name puts it.
        assertThat(MaxSignal.fromFile(file, true).value, is(255f));
    }
}
