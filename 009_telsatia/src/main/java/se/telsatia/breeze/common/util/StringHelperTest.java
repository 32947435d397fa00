/*
 * JUnit tests that pin down how StringHelper.formatLabel turns joined words into a readable label,
 * checked with Hamcrest equality assertions.
 */
package se.telsatia.breeze.common.util;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void testFormatLabel() {
		assertThat(StringHelper.formatLabel("Machine Learning"), is("Machine Learning"));
		// A space is expected before a capital that follows a lowercase letter, so camel case
		// splits into words.
		assertThat(StringHelper.formatLabel("RuntimeMachineLearning"), is("Runtime Machine Learning"));
		assertThat(StringHelper.formatLabel("Machine  Learning"), is("Machine  Learning"));
		// Existing spaces, including doubled ones, underscores and brackets are kept as they are,
		// while a capital after '#' still gets a space.
		assertThat(StringHelper.formatLabel("Machine#Learning"), is("Machine# Learning"));
		assertThat(StringHelper.formatLabel("Machine_Learning"), is("Machine_Learning"));
		assertThat(StringHelper.formatLabel("Machine (Learning)"), is("Machine (Learning)"));
	}

	@Test
	public void testFormatAllUpperLabel() {
		assertThat(StringHelper.formatLabel("PCA"), is("PCA"));
		assertThat(StringHelper.formatLabel("PLS-DA"), is("PLS-DA"));
		// A run of capitals stays together as one word, and only the lowercase-to-uppercase
		// boundary before it is split.
		assertThat(StringHelper.formatLabel("ApplyPCA"), is("Apply PCA"));
	}

	@Test
	public void testFormatNumberLabel() {
		assertThat(StringHelper.formatLabel("123"), is("123"));
		assertThat(StringHelper.formatLabel("123 456"), is("123 456"));
		assertThat(StringHelper.formatLabel("Test123"), is("Test 123"));
		// Digit runs are split from the letters on both sides, but a dot or a space between digits
		// is left alone.
		assertThat(StringHelper.formatLabel("Test123Test"), is("Test 123 Test"));
		assertThat(StringHelper.formatLabel("123.123"), is("123.123"));
	}

	@Test
	public void testNames() {
		// HySpex is expected unchanged, so this capital after a lowercase letter is not split,
		// unlike the ones in RuntimeMachineLearning.
		assertThat(StringHelper.formatLabel("HySpex"), is("HySpex"));
	}

}
