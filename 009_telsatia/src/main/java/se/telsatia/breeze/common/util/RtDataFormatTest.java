/*
 * JUnit 4 tests that pin RtDataFormat's parsing fallbacks, digit-capped formatting, scientific
 * rounding and the uncapped toStringAll path.
 */
package se.telsatia.breeze.common.util;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

public class RtDataFormatTest
{

    @Test
    public void testToNumber()
    {
        MatcherAssert.assertThat(RtDataFormat.toNumberFloat("950.00000000000000000000"), CoreMatchers.is(950f));
        MatcherAssert.assertThat(RtDataFormat.toNumberInt("950.00000000000000000000"), CoreMatchers.is(950));
        // Matching NaN works because Double.equals treats NaN as equal to itself.
        MatcherAssert.assertThat(RtDataFormat.toNumber(""), CoreMatchers.is(Double.NaN));
    }

    @Test
    public void testToString()
    {
        // exp10 is 2 here, so the pattern is "###.##" and only two fraction digits remain.
        MatcherAssert.assertThat(RtDataFormat.toString(10.23456, 5), CoreMatchers.is("10.23"));

        MatcherAssert.assertThat(RtDataFormat.toString(0.1, 6), CoreMatchers.is("0.1"));
        MatcherAssert.assertThat(RtDataFormat.toString(0.0, 6), CoreMatchers.is("0"));
    }

    @Test
    public void testToStringScientificRoundsUp()
    {
        // Rounding the scaled 999.6 to 1000 adds a digit, so RtScientificFormat raises the
        // exponent from 4 to 5.
        MatcherAssert.assertThat(RtDataFormat.toString(99960, 3, true), CoreMatchers.is("1.00E5"));
    }

    @Test
    public void testToStringAll()
    {
        MatcherAssert.assertThat(RtDataFormat.toStringAll(10.23456789), CoreMatchers.is("10.23456789"));
        MatcherAssert.assertThat(RtDataFormat.toStringAll(Double.POSITIVE_INFINITY), CoreMatchers.is("Inf"));
        MatcherAssert.assertThat(RtDataFormat.toStringAll(Double.NaN), CoreMatchers.is("NaN"));

        MatcherAssert.assertThat(RtDataFormat.toStringAll(9E-6), CoreMatchers.is("9.0E-6"));
        MatcherAssert.assertThat(RtDataFormat.toStringAll(-9E-6), CoreMatchers.is("-9.0E-6"));

        String str = RtDataFormat.toStringAll(1E-5);
        // Either form is accepted because the uncapped path returns Double's own text.
        boolean sciOrNrml = str.toLowerCase().contains("e") || str.equals("0.00001");
        MatcherAssert.assertThat(sciOrNrml, CoreMatchers.is(true));
    }
}
