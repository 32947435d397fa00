/*
 * Speed value with a display unit, usually computed as resolution times frame rate divided by the
 * number of frames averaged.
 */
package se.telsatia.breeze.common.util.type;

import lombok.Setter;

import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.hardware.Camera;

public class Speed {
  public final float value;

  @Setter
  private String unit;

  public Speed(float value) {
    this(value, "mm");
  }

  public Speed(float value, String unit) {
      this.value = value;
      this.unit = unit;
  }



  /**
   * For example, resolution 0.5, 25 frames per second and 1 averaged frame give 12.5.
   */
  public Speed(Resolution resolution, FrameRate frameRate, int iFramesToAverage) {
    this(resolution.value * frameRate.value / iFramesToAverage);
  }

  public Speed(Camera camera) {
    this(camera.getResolutionForSpeedCalculation(), camera.getFrameRate(), IFramesToAverage.get(camera));
  }

  /**
   * The resolution here is the distance per frame, so 100 mm over 200 frames gives 0.5.
   */
  public Speed(Camera camera, FrameCount frameCount, float mm) {
    this(new Resolution(mm / frameCount.value), camera.getFrameRate(), IFramesToAverage.get(camera));
  }


  public boolean equals(Object obj) {
    return (obj instanceof Speed && ((Speed)obj).value == value);
  }


  public String toString() {
    return RtDataFormat.toString(value, 4) + " " + unit + "/s";
  }

  public int intValue() {
    return (int) value;
  }

  /**
   * The result uses the default unit mm, so a custom unit is not carried over.
   */
  public Speed limitByMaxSpeed(float maxSpeed) {
    return new Speed(Math.min(this.value, maxSpeed));
  }

  public static Speed withUnit(Camera camera, String unit) {
    Speed s = new Speed(camera);
    s.setUnit(unit);
    return s;
  }
}
