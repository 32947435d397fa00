/*
 * Checks how ExtraHeaderValues stores and renders entries: plain and braced lines, keys added
 * without a value, overwriting a key, blank values that suppress output, and the band key name
 * accessors.
 */
package se.telsatia.breeze.common.util.raw;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

public class ExtraHeaderValuesTest {

	@Test
	public void testAddAndGetText_NoBraces() {
		ExtraHeaderValues values = new ExtraHeaderValues();
		values.add("data ignore value", "-9999");

		String text = values.getText();

		assertThat(values.hasKey("data ignore value"), is(true));
		assertThat(values.hasText(), is(true));
		assertThat(text, containsString("data ignore value = -9999"));
	}

	@Test
	public void testAddAndGetText_WithBraces() {
		ExtraHeaderValues values = new ExtraHeaderValues();
		values.add("map info", "1, 2, 3", true);

		String text = values.getText();

		assertThat(text, containsString("map info = {1, 2, 3}"));
	}

	@Test
	public void testAddKeyWithoutValue_ReservedButNotRendered() {
		ExtraHeaderValues values = new ExtraHeaderValues();
		// add(key) stores a null value, so the key counts as present but no line is rendered.
		values.add("empty-key");

		assertThat(values.hasKey("empty-key"), is(true));
		assertThat(values.getText(), not(containsString("empty-key")));
		assertThat(values.hasText(), is(false));
	}

	@Test
	public void testOverwriteValue() {
		ExtraHeaderValues values = new ExtraHeaderValues();
		values.add("pixel size", "30", true);
		// The second add replaces the first under the same key, so only 60 appears in the text.
		values.add("pixel size", "60", true);

		String text = values.getText();
		assertThat(text.contains("30"), is(false));
		assertThat(text.contains("60"), is(true));
	}

	@Test
	public void testEmptyValuesKeptButNotRendered() {
		ExtraHeaderValues values = new ExtraHeaderValues();
		values.add("coordinate system string", "UTM", true);
		// Adding again with an empty value overwrites UTM and also switches braces off; the key
		// stays, but no line is written and hasText turns false.
		values.add("coordinate system string", "");

		assertThat(values.hasKey("coordinate system string"), is(true));
		assertThat(values.getText(), not(containsString("coordinate system string")));
		assertThat(values.hasText(), is(false));
	}

	@Test
	public void testBandKeyNameSetterGetter() {
		ExtraHeaderValues values = new ExtraHeaderValues();
		values.setBandKeyName("MyBand");

		assertThat(values.getBandKeyName(), is("MyBand"));
	}
}
