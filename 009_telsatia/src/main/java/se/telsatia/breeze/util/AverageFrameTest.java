/*
 * Tests AverageFrame on frames built by createFrame: a single frame must come back unchanged, an
 * empty list must throw, and three frames must be averaged cell by cell.
 */
package se.telsatia.breeze.util;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.AverageFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class AverageFrameTest {

  @Test
  public void shouldBeSameAsOneFrame() {
    List<ShortFrame> list = new ArrayList<>();
    // Rows of the array are pixels and columns are bands, so this frame is 3 bands by a width of 4
    // pixels.
    list.add(createFrame(new double[][] {
        { 10, 11, 12 },
        { 13, 14, 15 },
        { 16, 17, 18 },
        { 19, 20, 21 }
    }));
    AverageFrame averageFrame = new AverageFrame(list);
    // getFrameValue takes (x, y) = (column, row): (1, 2) reads row 2, column 1, which is 17, and
    // (2, 3) reads 21.
    assertThat(averageFrame.getFrameValue(0, 0), is(10f));
    assertThat(averageFrame.getFrameValue(1, 2), is(17f));
    assertThat(averageFrame.getFrameValue(2, 3), is(21f));
  }

  @Test
  public void shouldThrowOnEmptyList() {
    try {
      // Any exception passes, since the test does not fix the exception type.
      new AverageFrame(new ArrayList<>());
      fail("should throw");
    } catch (Exception e) {
      // ok
    }
  }

  @Test
  public void shouldAverageThreeFrames() {
    List<ShortFrame> list = new ArrayList<>();
    list.add(createFrame(new double[][] {
        { 10, 11, 12 },
        { 13, 14, 15 },
        { 16, 17, 18 },
        { 19, 20, 21 }
    }));
    list.add(createFrame(new double[][] {
        { 20, 22, 24 },
        { 26, 28, 30 },
        { 32, 34, 36 },
        { 38, 40, 42 }
    }));
    list.add(createFrame(new double[][] {
        { 30, 33, 36 },
        { 39, 42, 45 },
        { 48, 51, 54 },
        { 57, 60, 63 }
    }));
    AverageFrame averageFrame = new AverageFrame(list);
    // Each cell is the mean of the three frames: (0, 0) is (10 + 20 + 30) / 3 = 20, (1, 2) is (17
    // + 34 + 51) / 3 = 34, and (2, 3) is (21 + 42 + 63) / 3 = 42.
    assertThat(averageFrame.getFrameValue(0, 0), is(20f));
    assertThat(averageFrame.getFrameValue(1, 2), is(34f));
    assertThat(averageFrame.getFrameValue(2, 3), is(42f));
  }

  /**
   * Takes the band count from the row length and the pixel width from the row count, then casts
   * each double to float and stores it at (column, row).
   */
  private ShortFrame createFrame(double[][] test) {
    ShortFrame frame = new ShortFrame(new BandCount(test[0].length), new PixelWidth(test.length),
        BandNames.fromIndex(test[0].length));
    for (int y = 0; y < test.length; ++y) {
      for (int x = 0; x < test[y].length; ++x) {
        frame.setFrameValue(x, y, (float) test[y][x]);
      }
    }
    return frame;
  }

}
