/*
 * Checks StringHelper against fixed input and output pairs, inheriting from it so its helpers are
 * called without a class prefix. formatLabel puts a space where a lowercase letter meets an
 * uppercase run, where letters meet digits, and after '#' before a capital. It leaves alone runs
 * of capitals, existing spaces, underscores, brackets and decimal points. formatDescriptionText
 * drops characters such as '@', '!', '<', '=' and quotes, plus newlines and tabs.
 */
package se.telsatia.breeze.common.util;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

public class StringHelperTest extends StringHelper {

    @Test
    public void testFormatLabel() {
        assertThat(formatLabel("Machine Learning"), is("Machine Learning"));
        // A lowercase-to-uppercase boundary gains a space, unlike the mixed-case name checked in
        // testNames.
        assertThat(formatLabel("RuntimeMachineLearning"), is("Runtime Machine Learning"));

        // double space, do not add new space
        assertThat(formatLabel("Machine  Learning"), is("Machine  Learning"));

        assertThat(formatLabel("Machine#Learning"), is("Machine# Learning"));
        assertThat(formatLabel("Machine_Learning"), is("Machine_Learning"));
        assertThat(formatLabel("Machine (Learning)"), is("Machine (Learning)"));
    }

    @Test
    public void testFormatAllUpperLabel() {
        assertThat(formatLabel("PCA"), is("PCA"));
        assertThat(formatLabel("PLS-DA"), is("PLS-DA"));
        // A capital run after a lowercase word is kept whole, giving "Apply PCA" rather than
        // "Apply P C A".
        assertThat(formatLabel("ApplyPCA"), is("Apply PCA"));
    }

    @Test
    public void testFormatNumberLabel() {
        assertThat(formatLabel("123"), is("123"));
        assertThat(formatLabel("123 456"), is("123 456"));
        assertThat(formatLabel("Test123"), is("Test 123"));
        // A space goes on both sides of the digit run.
        assertThat(formatLabel("Test123Test"), is("Test 123 Test"));
        assertThat(formatLabel("123.123"), is("123.123"));
    }

    @Test
    public void testHash() {
        assertThat(hash("123"), is("a665a459"));
        // The second argument changes the result, and both results are eight characters long.
        assertThat(hash("123", "a"), is("7c04837e"));
    }
    
    @Test
    public void testNames() {
        assertThat(formatLabel("HySpex"), is("HySpex"));
    }

    @Test
    public void formatDescriptionText() {
        assertThat(formatDescriptionText("Hello World"), is("Hello World"));
        assertThat(formatDescriptionText("Tag-Name_(1.0)"), is("Tag-Name_(1.0)"));
        assertThat(formatDescriptionText("Hello@World!"), is("HelloWorld"));
        assertThat(formatDescriptionText("<div class=\"test\">"), is("div classtest"));
        assertThat(formatDescriptionText("Text123\n\t"), is("Text123"));
        assertThat(formatDescriptionText(""), is(""));
    }
}
