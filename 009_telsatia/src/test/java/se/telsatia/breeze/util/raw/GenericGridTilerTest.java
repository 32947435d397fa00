package se.telsatia.breeze.util.raw;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GenericGridTilerTest {

    @Test
    public void lastCellEndsAtRoiEdge() {
        // A ten pixel wide and high region, 0 to 9, split into three columns and two rows.
        List<int[]> cells = new ArrayList<>();
        // The bounds are inclusive, and 10 pixels do not divide into three equal columns.
        GenericGridTiler.split(0, 0, 9, 9, 3, 2, (minX, minY, maxX, maxY, row, col) -> cells.add(new int[] {maxX, maxY}));

        // Takes the last cell reported as the bottom-right one, which must end exactly at 9.
        int[] last = cells.get(cells.size() - 1);
        assertThat(last[0], is(9));
        assertThat(last[1], is(9));
    }
}
