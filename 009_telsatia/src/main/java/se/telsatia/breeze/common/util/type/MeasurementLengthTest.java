/*
 * Tests MeasurementLength frame counts, lengths and each convertTo among frames, mm and sec, using
 * a fake camera with a fixed frame rate, field of view and pixel width.
 */
package se.telsatia.breeze.common.util.type;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.util.type.MeasurementLength.LengthUnit;
import se.telsatia.breeze.hardware.camera.FakeCamera;

public class MeasurementLengthTest {

  @Test
  public void testConvertValue() {
    FakeCamera.FakeCameraWithSetFieldOfView camera = new FakeCamera.FakeCameraWithSetFieldOfView();

    // The camera runs at 25 frames per second with a field of view of 50 across 100 pixels, and
    // the expected values match 0.5 mm per frame: 100 mm is 200 frames and 100 frames is 50 mm.
    camera.setFrameRate(new FrameRate(25f));
    camera.setFieldOfView(new FieldOfView(50f));
    camera.setWidth(new PixelWidth(100));

    assertThat(new MeasurementLength(100f, LengthUnit.frames).getFrameCount(camera).value, equalTo(100));
    assertThat(new MeasurementLength(100f, LengthUnit.mm).getFrameCount(camera).value, equalTo(200));
    // 100 sec at 25 frames per second is 2500 frames, and 2500 × 0.5 gives the 1250 expected as
    // its length.
    assertThat(new MeasurementLength(100f, LengthUnit.sec).getFrameCount(camera).value, equalTo(2500));

    assertThat(new MeasurementLength(100f, LengthUnit.frames).getLength(camera).value, equalTo(50f));
    assertThat(new MeasurementLength(100f, LengthUnit.mm).getLength(camera).value, equalTo(100f));
    assertThat(new MeasurementLength(100f, LengthUnit.sec).getLength(camera).value, equalTo(1250f));

    // Converting to the same unit returns the input number, as asserted for frames, mm and sec.
    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.frames), LengthUnit.frames, camera).value, equalTo(100f));
    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.frames), LengthUnit.mm, camera).value, equalTo(50f));
    // 100 frames at 25 frames per second is 4 sec; in the same way, 100 mm is 200 frames, which
    // gives 8 sec.
    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.frames), LengthUnit.sec, camera).value, equalTo(4f));

    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.mm), LengthUnit.mm, camera).value, equalTo(100f));
    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.mm), LengthUnit.frames, camera).value, equalTo(200f));
    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.mm), LengthUnit.sec, camera).value, equalTo(8f));

    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.sec), LengthUnit.sec, camera).value, equalTo(100f));
    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.sec), LengthUnit.frames, camera).value, equalTo(2500f));
    assertThat(MeasurementLength.convertTo(new MeasurementLength(100, LengthUnit.sec), LengthUnit.mm, camera).value, equalTo(1250f));

  }

  @Test
  public void testConvertValueDecimals() {
    FakeCamera.FakeCameraWithSetFieldOfView camera = new FakeCamera.FakeCameraWithSetFieldOfView();

    camera.setFrameRate(new FrameRate(25f));
    camera.setFieldOfView(new FieldOfView(50f));
    camera.setWidth(new PixelWidth(100));

    assertThat(new MeasurementLength(101f, LengthUnit.mm).getFrameCount(camera).value, equalTo(202));
    assertThat(MeasurementLength.convertTo(new MeasurementLength(101, LengthUnit.mm), LengthUnit.mm, camera).value, equalTo(101f));
  }
}
