/*
 * Unit tests for MaxSignal that build single-pixel frames and check the resulting value with and
 * without its boolean flag, and that check the static getMaxPixelValue mapping.
 */
package se.telsatia.breeze.common.util.type;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.util.ArrayList;
import java.util.List;

import org.jblas.FloatMatrix;
import org.junit.Test;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;

public class MaxSignalTest {

  @Test
  public void testMaxSignalFromData() {
    // With the flag off, the raw pixel maximum is expected. With it on, each expectation is the
    // next value of the form 2^n − 1 at or above that maximum, so 9550 expects 16383 and 50123
    // expects 65535.
    assertThat(new MaxSignal(createFrames(new float[][] {{250}}), RgbBands.fromBandCount(new BandCount(1)), false).value, is(250f));
    assertThat(new MaxSignal(createFrames(new float[][] {{9550}}), RgbBands.fromBandCount(new BandCount(1)), false).value, is(9550f));
    assertThat(new MaxSignal(createFrames(new float[][] {{50123}}), RgbBands.fromBandCount(new BandCount(1)), false).value, is(50123f));
    assertThat(new MaxSignal(createFrames(new float[][] {{250}}), RgbBands.fromBandCount(new BandCount(1)), true).value, is(255f));
    assertThat(new MaxSignal(createFrames(new float[][] {{9550}}), RgbBands.fromBandCount(new BandCount(1)), true).value, is(16383f));
    assertThat(new MaxSignal(createFrames(new float[][] {{50123}}), RgbBands.fromBandCount(new BandCount(1)), true).value, is(65535f));

  }

  /**
   * Each inner array becomes one RtFrame built from the array's column vector transposed into a
   * single row, with 1 as the second argument for every frame.
   */
  private List<? extends Frame> createFrames(float[][] maxValue) {
    List<Frame> frames = new ArrayList<>();
    for (float[] floats : maxValue) {
      frames.add(new RtFrame(new FloatMatrix(floats).transpose(), 1));
    }
    return frames;
  }

  @Test
  public void getMaxPixelValueReturnsExpectedValues() {
    // Exact powers of two map to one less, so 256 gives 255 and 4096 gives 4095, while 1000, 1 and
    // 0 are expected back unchanged.
    assertThat(MaxSignal.getMaxPixelValue(256f), is(255f));
    assertThat(MaxSignal.getMaxPixelValue(16384f), is(16383f));
    assertThat(MaxSignal.getMaxPixelValue(65536f), is(65535f));
    assertThat(MaxSignal.getMaxPixelValue(4096f), is(4095f));
    assertThat(MaxSignal.getMaxPixelValue(1024f), is(1023f));
    assertThat(MaxSignal.getMaxPixelValue(1000f), is(1000f));
    assertThat(MaxSignal.getMaxPixelValue(1f), is(1f));
    assertThat(MaxSignal.getMaxPixelValue(0f), is(0f));
  }
}
