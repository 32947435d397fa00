/*
 * Checks that LegendPanel.TextGrid picks the expected row and column counts for a given item
 * count, text size and panel size.
 */
package se.telsatia.breeze.frontend.main.play.realtime;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

public class LegendPanelTest {

    @Test
    public void testCalcColumns() {
        // Arguments are item count, text width, text height, panel width, panel height, expected
        // rows and expected columns.
        test(1, 10, 5, 10, 5, 1, 1);
        test(2, 10, 5, 20, 5, 1, 2);
        test(3, 10, 5, 30, 5, 1, 3);
        test(3, 10, 5, 10, 15, 3, 1);
        test(5, 10, 5, 10, 15, 5, 1);
        test(6, 10, 5, 10, 15, 6, 1);
        // Five items with text height 50 in a panel 15 high are expected to give one row of five
        // columns.
        test(5, 10, 50, 10, 15, 1, 5);
    }


    private void test(int n, double textWidth, double textHeight, int panelWidth, int panelHeight,
                      int expRows, int expCols) {
        LegendPanel.TextGrid grid = new LegendPanel.TextGrid(n, textWidth, textHeight, panelWidth,
                panelHeight);
        assertThat(grid.getRows(), is(expRows));
        assertThat(grid.getColumns(), is(expCols));
    }

}
