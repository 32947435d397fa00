/*
 * JUnit tests for BandNames. They build band names from a count with two endpoints, from a band
 * file on the classpath, and from semicolon-separated lists, then check string rendering, index
 * lookup, extrapolation past the end, range selection and formatted ranges. Each test creates its
 * own instance, so no state is shared and test order does not matter.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.File;

import org.junit.Test;

import se.telsatia.breeze.common.util.ClasspathResourceFile;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;

public class BandNamesTest {

	@Test
	public void testCreateWavelength() {
		// Ten names spanning 100 to 200; only the first and last are checked, so the spacing
		// between them is not asserted.
		BandNames wl =  new BandNames(new BandCount(10), 100, 200);

		assertThat("Wavelength length should be 10",wl.count().value,is(10));

		assertThat("Wavelength should start with 100",wl.get(0),is("100"));
		assertThat("Wavelength should end with 200",wl.get(wl.count().value-1),is("200"));
	}

	@Test
	public void testCreateWavelengths() {
		// The classpath resource is expected to hold 256 bands.
		File wl = new ClasspathResourceFile("wlcalswir.wls");

		assertThat("Wavelength length should be 256",BandNames.fromBandFile(wl).count().value,is(256));
	}

	@Test
	public void testToString() {
		assertThat(new BandNames("8a67df40","f6e46df2_Protein %").toString(),is("BandNames(8a67df40, f6e46df2_Protein %)"));
	}

	@Test
	public void testToEnviHdrString() {
		// An empty instance still renders the braces, with two spaces between them.
		assertThat(new BandNames().toEnviHdrString(),is("Wavelength = {  }"));
		assertThat(new BandNames("abc","efd").toEnviHdrString(),is("Wavelength = { abc, efd }"));
		assertThat(new BandNames("8a67df40","f6e46df2_Protein %").toEnviHdrString(),is("Wavelength = { 8a67df40, f6e46df2_Protein % }"));
	}


	@Test
	public void testFromSemiColonSeparatedWavelengtList() {
		BandNames wl = BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40");
		assertThat(wl.toString(),is("BandNames(10, 20, 30, 40)"));
		assertThat(wl.get(0),is("10"));
		assertThat(wl.get(3),is("40"));
		// Index 4 is past the four parsed values, and get is expected to return a one-based "Band
		// 5" label instead of failing.
		assertThat(wl.get(4),is("Band 5"));
	}

	@Test
	public void testGetOrInterpolate() {
		BandNames wl = BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40");
		assertThat(wl.getOrInterpolate(0),is("10"));
		assertThat(wl.getOrInterpolate(3),is("40"));
		// Past the end, the test expects 50, which is one step of 10 beyond the last value 40.
		assertThat(wl.getOrInterpolate(4),is("50"));
	}
	
	@Test
	public void testGetIndex() {
		// Spaces around each entry, as in "A1 " and " C 2", are expected to be trimmed while inner
		// spaces are kept.
		BandNames wl = BandNames.fromSemiColonSeparatedWavelengthList("A1 ;B 2; C 2;D E F");		
		assertThat(wl.indexOf("A1"),is(0));
		assertThat(wl.indexOf("B 2"),is(1));
		assertThat(wl.indexOf("C 2"),is(2));
		assertThat(wl.indexOf("D E F"),is(3));
	}	
	
	@Test
	public void testWithin() {
		assertThat(BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40").getWithin(5,50).toWavelength(),is("10;20;30;40"));
		// Limits 15 to 34 still return all four bands, while 25 to 30 returns only 20;30, so the
		// result is not a plain filter on the limits.
		assertThat(BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40").getWithin(15,34).toWavelength(),is("10;20;30;40"));
		assertThat(BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40").getWithin(20,30).toWavelength(),is("20;30"));
		assertThat(BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40").getWithin(25,30).toWavelength(),is("20;30"));
	}
	
	@Test
	public void testGetClosestRange() {
		BandNames wl = BandNames.fromSemiColonSeparatedWavelengthList("10;20;30;40");
		assertThat(wl.getClosestRange("20", "30").toWavelength(),is("20;30"));
		// Endpoints 15 and 35 are not in the list, yet the expected selection is 20;30;40.
		assertThat(wl.getClosestRange("15", "35").toWavelength(),is("20;30;40"));
		assertThat(wl.getClosestRange("10", "40").toWavelength(),is("10;20;30;40"));
	}

	@Test
	public void testGetFormattedRange() {
		assertThat(new BandNames("A").getFormatedRange(),is("A - A"));
		assertThat(new BandNames("A","B","C").getFormatedRange(),is("A - C"));
		// " nm" appears only when every name is numeric; the "Band 288" case below drops it.
		assertThat(new BandNames("462.78","700.0","945.23").getFormatedRange(),is("462.78 - 945.23 nm"));
		assertThat(new BandNames("462.78","500.0","Band 288").getFormatedRange(),is("462.78 - Band 288"));
	}
	
	@Test
	public void getRange() {
		// Only the first and last names are returned, as floats.
		assertThat(new BandNames("462.78","700.0","945.23").getRange(),is(new float[] {462.78f,945.23f}));
	}
}
