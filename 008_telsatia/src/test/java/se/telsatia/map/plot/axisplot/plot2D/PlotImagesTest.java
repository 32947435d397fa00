package se.telsatia.map.plot.axisplot.plot2D;

import org.junit.Test;

public class PlotImagesTest {

    /** A scatter plot on a page not yet shown is painted with no width, again and again. */
    @Test
    public void blockImageTakesAZeroWidthTwice() {
        // Zero width, twice in a row, then a real width. None of the three calls may throw.
        PlotImages.setBlockImage(0, 120);
        PlotImages.setBlockImage(0, 120);
        PlotImages.setBlockImage(200, 120);
    }
}
