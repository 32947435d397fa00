/*
 * Wraps a float resolution that is either given directly or derived as field of view divided by
 * pixel width, for example 50 / 100 = 0.5.
 */
package se.telsatia.breeze.common.util.type;

import se.telsatia.breeze.common.util.RtDataFormat;

public class Resolution {

  public final float value;

  public Resolution(float value) {
    this.value = value;
  }

  public Resolution(FieldOfView fieldOfView, PixelWidth widthOfView) {
    this(fieldOfView.value / widthOfView.value);
  }


  public boolean equals(Object obj) {
    return (obj instanceof Resolution) && ((Resolution)obj).value == value;
  }


  public String toString() {
    return RtDataFormat.toString(value);
  }
}
