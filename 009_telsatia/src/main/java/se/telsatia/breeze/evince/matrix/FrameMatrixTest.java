/*
 * Checks FrameMatrix against frames of 10 bands by 5 pixels whose cells all hold one value. A
 * single frame must report K=10, N=5, FoldN=1 and 1.0 at the origin. Two frames filled with 1 and
 * 2 must average to 1.5 in every cell.
 */
package se.telsatia.breeze.evince.matrix;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class FrameMatrixTest {

    @Test
    public void simpleMatrix() {
        List<ByteFrame> frames = new ArrayList<>();
        frames.add(createFrame(1));
        FrameMatrix matrix = new FrameMatrix(frames);
        assertThat(matrix.getK(), is(10));
        assertThat(matrix.getN(), is(5));
        assertThat(matrix.getFoldN(), is(1));
        assertThat(matrix.getValue(0, 0), is(1.0));
    }

    /**
     * Builds a 10-band, 5-pixel frame and writes value into every row and column, so any cell read
     * back equals it.
     */
    private ByteFrame createFrame(float value) {
        ByteFrame frame = new ByteFrame(new BandCount(10), new PixelWidth(5),
                BandNames.fromIndex(10));
        for (int w = 0; w < frame.getRows().value; w++) {
            for (int p = 0; p < frame.getColumns().value; p++) {
                frame.setFrameValue(w, p, value);
            }
        }
        return frame;
    }

    @Test
    public void createAverage() {
        List<ByteFrame> frames = new ArrayList<>();
        frames.add(createFrame(1));
        // With values 1 and 2 the expected average is (1 + 2) / 2 = 1.5 in every cell, checked
        // below.
        frames.add(createFrame(2));
        FrameMatrix matrix = new FrameMatrix(frames);
        MVmatrix avg = matrix.createAverage();
        // The averaged matrix reports N=10 and K=5, the opposite pairing to getK and getN on the
        // FrameMatrix above, so the loop walks N as rows and K as columns.
        assertThat(avg.getN(), is(10));
        assertThat(avg.getK(), is(5));

        for (int w = 0; w < avg.getN(); w++) {
            for (int p = 0; p < avg.getK(); p++) {
                assertThat(avg.getValue(w, p), is(1.5d));
            }
        }
    }

}
