/*
 * Float temperature in Celsius with a plain text form and a readable text form.
 */
package se.telsatia.breeze.common.util.type;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.map.common.NiceDataFormat;

/**
 * Holds a temperature.
 *
 */
public record Temperature(float value) {

  @Override
  public boolean equals(Object obj) {
    // Compares the raw floats with ==.
    return (obj instanceof Temperature temperature) && temperature.value == value;
  }

  @Override
  public String toString() {
    return RtDataFormat.toString(value);
  }

  public String getFormattedString() {
    return Temperature.getFormattedString(value);
  }

  /**
   * Values below -10 are shown in kelvin after conversion from Celsius, while -10 and above are
   * shown in °C.
   */
  public static String getFormattedString(float value) {
    if (value < -10f) {
      return NiceDataFormat.toString(RtDataFormat.celsiusToKelvin(value)) + " K";
    } else {
      return NiceDataFormat.toString(value) + " °C";
    }
  }
}
