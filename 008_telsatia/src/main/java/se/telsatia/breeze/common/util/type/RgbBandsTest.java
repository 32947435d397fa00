package se.telsatia.breeze.common.util.type;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

public class RgbBandsTest {
  @Test
  public void testParse() { 
    assertThat(RgbBands.fromCommaSeparatedString("1;2;3").toCommaSeparatedString(), is("1;2;3"));
    assertThat(RgbBands.fromCommaSeparatedString("1;2 ;  3").toCommaSeparatedString(), is("1;2;3"));
    assertThat(RgbBands.fromCommaSeparatedString("1,2,3").toCommaSeparatedString(), is("1;2;3"));
    assertThat(RgbBands.fromCommaSeparatedString("  1,2 ,  3").toCommaSeparatedString(), is("1;2;3"));
  }
  @Test
  public void testGetArray() {
    assertThat(RgbBands.fromCommaSeparatedString("1;2;3").getArray(), is(new int[] {1, 2, 3}));
    assertThat(RgbBands.fromCommaSeparatedString("2").getArray(), is(new int[] {2}));
    assertThat(RgbBands.fromCommaSeparatedString("2").getArray(3), is(new int[] {2, 2, 2}));
  }

  @Test
  public void testFromBandCount_StandardVisibleSpectrum() {
    // Create BandNames with standard visible spectrum bands
    BandNames bandNames = new BandNames("400", "458", "549", "640", "700");

    // Test for a 5-band image
    RgbBands rgbBands = RgbBands.fromBandCount(new BandCount(5), bandNames);
    // 400..700 covers 458..640, so the fixed visible bands are chosen in R, G, B order.
    assertThat(rgbBands.getArray(), is(new int[] {3, 2, 1})); // 640, 549, 458 nm
  }

  @Test
  public void testFromBandCount_WithoutBandNamesFallback() {
    // Test fallback behavior when bandNames is null
    RgbBands rgbBands = RgbBands.fromBandCount(new BandCount(100), null);
    // With no names, the fallback uses quarter points of the band count.
    assertThat(rgbBands.getArray(), is(new int[] {25, 50, 75})); // 100/4, 2*(100/4), 3*(100/4)
  }

  @Test
  public void testFromBandCount_LWIRRange() {
    // Create band names covering SWIR and LWIR
    String[] lwirWavelengths =
        {"957.96", "1344.17", "1730.38", "2116.59", "2502.8", "7425.7", "8694.275", "9962.85",
            "11231.425", "12500.0"};
    BandNames bandNames = new BandNames(lwirWavelengths);
    // Test for an LWIR image with wavelengths in nm (7400-12500)
    RgbBands rgbBands = RgbBands.fromBandCount(new BandCount(5), bandNames, 7425.7f, 12500.0f);
    // The span 7425.7..12500 has quarter points near 8694, 9962 and 11231, which match indexes 6,
    // 7 and 8 exactly.
    assertThat(rgbBands.getArray(), is(new int[] {6, 7, 8})); // 8694, 9962, 11231 nm
  }

  @Test
  public void testFromBandCount_AutomaticNonVisibleRangeDetection() {
    // Create bandNames outside the visible range
    String[] wavelengths = {"957.96", "1344.17", "1730.38", "2116.59", "2502.8"};
    BandNames bandNames = new BandNames(wavelengths);
    // Test for an image with wavelengths in nm (not visible light)
    RgbBands rgbBands = RgbBands.fromBandCount(new BandCount(5), bandNames);
    // 957.96..2502.8 lies outside the visible window, so the quarter points about 1344, 1730 and
    // 2116 pick indexes 1, 2 and 3.
    assertThat(rgbBands.getArray(), is(new int[] {1, 2, 3}));
  }

  @Test
  public void testFromRange_VnirMinMax() {
    // Create BandNames with wavelengths in nm (not um)
    BandNames bandNames = new BandNames("403.65", "458.0", "549.0", "640.0", "999.37");

    // Test with start and stop values
    RgbBands rgbBands = RgbBands.fromRange(bandNames, 403.65f, 999.37f);
    assertThat(rgbBands.getArray(), is(new int[] {3, 2, 1})); // Should be closest to 640, 549, 458
  }

  @Test
  public void testFromRange_VnirArrayRange() {
    // Create BandNames with wavelengths in nm (not um)
    BandNames bandNames = new BandNames("403.65", "458.0", "549.0", "640.0", "999.37");


    // Test with ranges argument
    RgbBands rgbBands = RgbBands.fromRange(bandNames, new float[][] {{403.65f, 999.37f}});
    // A single range row acts as both the first and last range, giving the span 403.65..999.37.
    assertThat(rgbBands.getArray(), is(new int[] {3, 2, 1})); // Should be closest to 640, 549, 458
  }
}
