/*
 * Checks that SegmentationMatrix.forEachForwards passes each cell's value to the callback exactly
 * once, in row-major order.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SegmentationMatrixTest {

    @Test
    public void forEachForwardsVisitsEveryCellOnce() {
        SegmentationMatrix matrix = SegmentationMatrix.createFromData(new int[][] {{1, 2}, {3, 4}});
        List<Integer> values = new ArrayList<>();
        matrix.forEachForwards((value, row, column) -> values.add(value));
        // The data {{1,2},{3,4}} must come out as 1, 2, 3, 4: the first row left to right, then
        // the second. A skipped or repeated cell changes the list.
        assertThat(values, is(List.of(1, 2, 3, 4)));
    }
}
