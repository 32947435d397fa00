/*
 * Holds a binning setting parsed from "spatialxspectral" text as two strings.
 */
package se.telsatia.breeze.util.type;

public class Binning {
  private final String spatial;
  private final String spectral;

  public Binning(String s) {
    // Input without an "x" yields one element, and reading splitStr[1] then throws
    // ArrayIndexOutOfBoundsException.
    String[] splitStr = s.split("x");
    this.spatial = splitStr[0];
    this.spectral = splitStr[1];
  }

  public String getSpatial() {
    return spatial;
  }

  public String getSpectral() {
    return spectral;
  }

  @Override
  public String toString() {
    return spatial + " spatial, " + spectral + " spectral";
  }
}
