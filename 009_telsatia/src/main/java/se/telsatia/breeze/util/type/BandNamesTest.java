/*
 * Tests BandNames, an ordered list of band labels. A list can be built evenly spaced from a count
 * and two end values, read from a classpath band file, or parsed from a semicolon-separated
 * string. The tests cover text output (toString, ENVI header, range text) and lookup by index,
 * including past-the-end fallbacks. They also cover lookup by name and picking the bands that
 * cover a numeric span.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.util.ClasspathResourceFile;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;

public class BandNamesTest {

  @Test
  public void testCreateWavelength() {
    // Ten names run from 100.0 to 200.0; only the ends are checked, and whole numbers print
    // without a decimal part ("100", not "100.0").
    BandNames wlcs = new BandNames(new BandCount(10), 100.0, 200.0);

    assertThat("Wavelength length should be 10", wlcs.count().value, is(10));
    assertThat("Wavelength should start with 100", wlcs.get(0), is("100"));
    assertThat("Wavelength should end with 200", wlcs.get(wlcs.count().value - 1), is("200"));
  }

  @Test
  public void testCreateSingleWavelength() {
    // With a single band only the start value is used; the stop value 1000.0 does not appear.
    assertThat(new BandNames(new BandCount(1), 400.0, 1000.0).get(0), is("400"));
  }

  @Test
  public void testCreateWavelengths() {
    // Reads wlcalswir.wls from the test classpath, which must hold 256 entries.
    BandNames wlcs =
        BandNames.fromBandFile(new ClasspathResourceFile("wlcalswir.wls"));
    assertThat("Wavelength length should be 256", wlcs.count().value, is(256));
  }

  @Test
  public void testToString() {
    BandNames wlcs = new BandNames("8a67df40", "f6e46df2_Protein %");
    assertThat(wlcs.toString(), is("BandNames(8a67df40, f6e46df2_Protein %)"));

  }

  @Test
  public void testToEnviHdrString() {
    assertThat(new BandNames().toEnviHdrString(), is("Wavelength = {  }"));
    assertThat(new BandNames("abc", "efd").toEnviHdrString(), is("Wavelength = { abc, efd }"));
    assertThat(
        new BandNames("8a67df40", "f6e46df2_Protein %").toEnviHdrString(),
        is("Wavelength = { 8a67df40, f6e46df2_Protein % }"));
  }

  @Test
  public void testFromSemiColonSeparatedWavelengtList() {
    BandNames names = BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40");

    assertThat(names.toString(), is("BandNames(10, 20, 30, 40)"));

    assertThat(names.get(0), is("10"));
    assertThat(names.get(3), is("40"));
    // Index 4 is one past the four entries; get returns a one-based "Band 5" label rather than
    // throwing.
    assertThat(names.get(4), is("Band 5"));
  }

  @Test
  public void testGetOrInterpolate() {
    BandNames names = BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40");

    assertThat(names.getOrInterpolate(0), is("10"));
    assertThat(names.getOrInterpolate(3), is("40"));
    // Past the end, the value continues the last step: 40 + (40 − 30) = 50 at index 4.
    assertThat(names.getOrInterpolate(4), is("50"));
  }

  @Test
  public void testGetIndex() {
    // Entries carry outer spaces ("A1 ", " C 2"), yet indexOf finds them by trimmed names with
    // inner spaces kept, so parsing trims each entry.
    BandNames names = BandNames.fromSemiColonSeparatedWavelengthList("A1 ;B 2; C 2;D E F");
    assertThat(names.indexOf("A1"), is(0));
    assertThat(names.indexOf("B 2"), is(1));
    assertThat(names.indexOf("C 2"), is(2));
    assertThat(names.indexOf("D E F"), is(3));
  }

  @Test
  public void testWithin() {
    // Bounds beyond the list are clipped, so 5 to 50 keeps every band.
    assertThat(
        BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40")
            .getWithin(5f, 50f)
            .toWavelength(),
        is("10;20;30;40"));

    // Bounds snap outward to the nearest band at or below the start and at or above the stop: 15
    // becomes 10 and 34 becomes 40.
    assertThat(
        BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40")
            .getWithin(15f, 34f)
            .toWavelength(),
        is("10;20;30;40"));
    assertThat(
        BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40")
            .getWithin(20f, 30f)
            .toWavelength(),
        is("20;30"));
    // 25 snaps down to 20 and 30 matches exactly, giving 20;30.
    assertThat(
        BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40")
            .getWithin(25f, 30f)
            .toWavelength(),
        is("20;30"));
  }

  @Test
  public void testWithinStopAboveAllBands() {
    assertThat(
        BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40")
            .getWithin(25f, 50f)
            .toWavelength(),
        is("20;30;40"));
  }

  @Test
  public void testGetClosestRange() {
    BandNames names = BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40");
    assertThat(names.getClosestRange("20", "30").toWavelength(), is("20;30"));
    // 15 is equally far from 10 and 20 and 35 from 30 and 40; here both ties resolve to the higher
    // band, giving 20;30;40.
    assertThat(names.getClosestRange("15", "35").toWavelength(), is("20;30;40"));
    assertThat(names.getClosestRange("10", "40").toWavelength(), is("10;20;30;40"));
  }

  @Test
  public void testGetFormattedRange() {
    assertThat(new BandNames("A").getFormatedRange(), is("A - A"));
    assertThat(new BandNames("A", "B", "C").getFormatedRange(), is("A - C"));
    // The " nm" suffix appears only when both ends are numeric; "A - C" and the "Band 288" case
    // below get no unit.
    assertThat(new BandNames("462.78", "700.0", "945.23").getFormatedRange(),
            is("462.78 - 945.23 nm"));
    assertThat(((new BandNames("462.78", "500.0", "Band 288")).getFormatedRange()),
            is("462.78 - Band 288"));
  }
}
