/*
 * Tests FrameCount, the number of frames a scan takes. The count is derived from length and camera
 * geometry, from length, speed and frame rate, or from a reference camera. It also checks that
 * fixed counts order below Continuously.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.hardware.camera.FakeCamera;

public class FrameCountTest {

  @Test
  public void testCalcFromLengthResolution() {
    FakeCamera.FakeCameraWithSetFieldOfView camera = new FakeCamera.FakeCameraWithSetFieldOfView();
    camera.setFrameRate(new FrameRate(10F));
    camera.setWidth(new PixelWidth(100));
    camera.setFieldOfView(new FieldOfView(10F));

    // Field of view 10 over 100 pixels gives 10 pixels per length unit, so length 10 needs 10 ×
    // 100 / 10 = 100 frames.
    assertThat(
        new FrameCount(new LengthValue(10F), camera).value,
        is(100));

    // Averaging two frames leaves this count unchanged at 100.
    camera.setFramesToAverage(2);
    assertThat(
        new FrameCount(new LengthValue(10F), camera).value, is(100));
  }

  @Test
  public void testCalcFromLengthAndFrameRate() {
    Speed speed = new Speed(10F);
    LengthValue length = new LengthValue(10F);
    FakeCamera camera = new FakeCamera();
    camera.setFrameRate(new FrameRate(10F));

    // Length 10 at speed 10 takes 1 time unit, which at 10 fps is 10 frames.
    FrameCount frameCount = new FrameCount(length, speed,  camera.getFrameRate(),  camera.getFramesToAverage());
    assertThat(frameCount.value, is(10));

    assertThat(
        new Speed(camera, frameCount, length.value).value,
        is(speed.value));

    // Averaging 2 halves the effective rate to 5 fps. The speed recovered from 10 frames halves,
    // and the count for the original speed drops to 5.
    camera.setFramesToAverage(2);
    assertThat(
        new Speed(camera, frameCount, length.value).value,
        is(speed.value / camera.getFramesToAverage()));

    assertThat(new FrameCount(length, speed,  camera.getFrameRate(),  camera.getFramesToAverage()).value, is(5));
  }


  @Test
  public void testContinuouslyComparesAboveFixed() {
    // compareTo gives -1, so any fixed count sorts before Continuously.
    assertThat(new FrameCount(10).compareTo(FrameCount.Continuously), is(-1));
  }

  @Test
  public void testFromReference() {
    FakeCamera.FakeCameraWithSetFieldOfView camera = new FakeCamera.FakeCameraWithSetFieldOfView();
    camera.setFrameRate(new FrameRate(10F));
    camera.setFieldOfView(new FieldOfView(100F));
    camera.setWidth(new PixelWidth(100));

    final FakeCamera referenceCamera = new FakeCamera();
    referenceCamera.setFrameRate(new FrameRate(20F));

    // Across the four checks the count doubles with the camera's frames to average and halves with
    // the reference's: 20, 10, 20, 40.
    assertThat(
        FrameCount.fromReference(new MeasurementLength(10F), camera, referenceCamera).value,
        is(20));

    referenceCamera.setFramesToAverage(2);
    assertThat(
        FrameCount.fromReference(new MeasurementLength(10F), camera, referenceCamera).value,
        is(10));

    camera.setFramesToAverage(2);
    assertThat(
        FrameCount.fromReference(new MeasurementLength(10F), camera, referenceCamera).value,
        is(20));

    referenceCamera.setFramesToAverage(1);
    assertThat(
        FrameCount.fromReference(new MeasurementLength(10F), camera, referenceCamera).value,
        is(40));
  }
}
