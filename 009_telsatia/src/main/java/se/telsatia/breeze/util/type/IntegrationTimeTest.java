/*
 * Tests IntegrationTime.getRecommendedValue. It reads the signal in a frame cube and proposes an
 * integration time that brings the peak toward a given fraction of the maximum signal. Each check
 * changes the first band of the cube's single spectrum and starts from 1000.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class IntegrationTimeTest {

  @Test
  public void testRecommendedIntegrationTime() {
    BreezeProgressImpl progress = BreezeProgressImpl.createEmpty();
    // The cube has one pixel, one frame and three bands, so each setSpectrum call rewrites the
    // whole cube.
    FrameCube example =
        new FrameCube(new BandCount(3), new PixelWidth(1), new FrameCount(1), DataSize.SHORT_2);
    example.setSpectrum(0, 0, new float[] {100, 100, 100});
    // Peak 100 against a target of 0.8 × 500 = 400 scales the time by 400 / 100, from 1000 to
    // 4000.
    assertThat(
        IntegrationTime.getRecommendedValue(
                progress,
                example.iterator(),
                new IntegrationTime(1000f),
                new MaxSignal(500f),
                .8f)
            .value,
        is(4000f));

    // The peak of 400 already equals the 400 target, so the time stays at 1000.
    example.setSpectrum(0, 0, new float[] {400, 100, 100});
    assertThat(
        IntegrationTime.getRecommendedValue(
                progress,
                example.iterator(),
                new IntegrationTime(1000f),
                new MaxSignal(500f),
                .8f)
            .value,
        is(1000f));

    // A peak of 450 lies above the target, so the recommendation drops below 1000, to 900.
    example.setSpectrum(0, 0, new float[] {450, 100, 100});
    assertThat(
        IntegrationTime.getRecommendedValue(
                progress,
                example.iterator(),
                new IntegrationTime(1000f),
                new MaxSignal(500f),
                .8f)
            .value,
        is(900f));

    // Fraction 0.5 targets 250, so peak 500 gives 1000 × 250 / 500 = 500.
    example.setSpectrum(0, 0, new float[] {500, 100, 100});
    assertThat(
        IntegrationTime.getRecommendedValue(
                progress,
                example.iterator(),
                new IntegrationTime(1000f),
                new MaxSignal(500f),
                .5f)
            .value,
        is(500f));

    // Fraction 1 targets the full 500, which the peak already reaches, so the time stays at 1000.
    example.setSpectrum(0, 0, new float[] {500, 100, 100});
    assertThat(
        IntegrationTime.getRecommendedValue(
                progress,
                example.iterator(),
                new IntegrationTime(1000f),
                new MaxSignal(500f),
                1f)
            .value,
        is(1000f));
  }
}
