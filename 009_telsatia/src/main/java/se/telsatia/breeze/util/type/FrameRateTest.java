/*
 * Tests FrameRate. A rate can be derived from speed, length and frame count, and timeMs gives how
 * long a number of frames takes. calculateTargetFrameRate matches a second camera to a reference
 * using their pixel widths, fields of view and frame averaging. The helper at the end turns a
 * frame period in microseconds into frames per second, so the camera cases can be stated as
 * periods.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import org.junit.Test;

import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.hardware.camera.FakeCamera;

public class FrameRateTest {

  @Test
  public void testFrameRateFromSpeedLengthFrames() {
    // The rate is speed × frames / length: 10 × 25 / 10 = 25. Speed 100 gives 250, and length 100
    // gives 2.5.
    assertThat(new FrameRate(new Speed(10F), new LengthValue(10F), new FrameCount(25)).value, is(25f));
    assertThat(new FrameRate(new Speed(100F), new LengthValue(10F), new FrameCount(25)).value, is(250f));
    assertThat(new FrameRate(new Speed(10F), new LengthValue(100F), new FrameCount(25)).value, is(2.5f));
  }

  @Test
  public void testFrameRateTimeMs() {
    // 1000 frames at 400 fps take 2.5 s, returned in milliseconds as 2500.
    assertThat(new FrameRate(400F).timeMs(1000), is(2500F));
  }

  @Test
  public void testFromSecondCamera() {
    final FakeCamera.FakeCameraWithSetFieldOfView reference = new FakeCamera.FakeCameraWithSetFieldOfView();
    final FakeCamera.FakeCameraWithSetFieldOfView target = new FakeCamera.FakeCameraWithSetFieldOfView();
    reference.setWidth(new PixelWidth(1800));
    reference.setFrameRate(new FrameRate(100F));
    reference.setFieldOfView(new FieldOfView(100F));

    target.setWidth(new PixelWidth(900));
    target.setFieldOfView(new FieldOfView(100F));

    double delta = 0.001;

    // Same field of view and half the width (900 vs 1800 pixels) gives half the reference rate,
    // 50.
    assertThat((double) FrameRate.calculateTargetFrameRate(reference, target).value, closeTo((double) 0.5 * 100, delta));

    target.setWidth(new PixelWidth(384));
    // 384 / 1800 = 0.21333, times the reference 100 fps.
    assertThat((double) FrameRate.calculateTargetFrameRate(reference, target).value, closeTo((double) (0.21333f * 100), delta));

    target.setFieldOfView(new FieldOfView(110F));
    // Widening the target field to 110 scales the rate by 100/110: 21.333 × 100 / 110 ≈ 19.394.
    assertThat((double) FrameRate.calculateTargetFrameRate(reference, target).value, closeTo((double) (0.19394f * 100), delta));
  }

  @Test
  public void testTwoHySpexCameraAlignmentPrecisionIssues() {
    final FakeCamera.FakeCameraWithSetFieldOfView hy1300 = new FakeCamera.FakeCameraWithSetFieldOfView();
    hy1300.setFieldOfView(new FieldOfView(93.38786f));
    hy1300.setWidth(new PixelWidth(1024));

    final FakeCamera.FakeCameraWithSetFieldOfView previ = new FakeCamera.FakeCameraWithSetFieldOfView();
    previ.setFieldOfView(new FieldOfView(94.26384f));
    previ.setWidth(new PixelWidth(640));

    double delta = 0.001;
    // The target period is the reference period × (1024 / 640) × (94.26384 / 93.38786) ≈ 1.615
    // times as long: 15000 µs becomes 24225 µs.
    hy1300.setFrameRate(new FrameRate(FrameRateFromFramePeriod(15000f))); // 66 fps
    previ.setFramesToAverage(1);
    assertThat((double) FrameRate.calculateTargetFrameRate(hy1300, previ).value, closeTo((double) FrameRateFromFramePeriod(24225), delta));

    hy1300.setFrameRate(new FrameRate(FrameRateFromFramePeriod(8000))); // 125 fps
    previ.setFramesToAverage(1);
    // 8000 µs × 1.615 = 12920 µs.
    assertThat((double) FrameRate.calculateTargetFrameRate(hy1300, previ).value, closeTo((double) FrameRateFromFramePeriod(12920), delta));

    hy1300.setFrameRate(new FrameRate(FrameRateFromFramePeriod(8000))); // 125 fps
    // Averaging two frames on the target halves its period to 6460 µs, doubling its rate.
    previ.setFramesToAverage(2);
    assertThat((double) FrameRate.calculateTargetFrameRate(hy1300, previ).value, closeTo((double) FrameRateFromFramePeriod(6460), delta));

    previ.setFramesToAverage(2);
    hy1300.setFrameRate(new FrameRate(FrameRateFromFramePeriod(7000)));
    // 7000 × 1.615 / 2 lands at about 5652.528 µs. A tolerance of 0.001 fps is tight enough to
    // tell it apart from the integer periods on either side.
    float calculatedFrameRatePrevi = FrameRate.calculateTargetFrameRate(hy1300, previ).value;
    assertThat("The calculated frame rate corresponds to a value between two frame period integer values", (double) calculatedFrameRatePrevi,
      closeTo((double) FrameRateFromFramePeriod(5652.528f), delta));

    assertThat("and the integer below it does not match with enough precision", (double) calculatedFrameRatePrevi,
            not(closeTo((double) FrameRateFromFramePeriod(5652), delta)));
    assertThat("and the integer above it does not match with enough precision", (double) calculatedFrameRatePrevi,
            not(closeTo((double) FrameRateFromFramePeriod(5653), delta)));


    previ.setFrameRate(new FrameRate(FrameRateFromFramePeriod(5653)));
    // Rounding the target to the integer period 5653 and solving back for the other camera gives
    // about 7001 µs instead of the starting 7000.
    double calculateTargetFrameRateReverse = FrameRate.calculateTargetFrameRate(previ, hy1300).value;
    assertThat("The use of the HySpex integer makes the calculated frame rate 1 greater than in the previous test", calculateTargetFrameRateReverse,
            closeTo((double) FrameRateFromFramePeriod(7001), 0.01));
  }

  /**
   * For example, 1e6 / 8000 µs = 125 fps.
   */
  private float FrameRateFromFramePeriod(float v) {
    return 1e6F/v;
  }
}
